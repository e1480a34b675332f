package me.tortalor.capricciolib.audio

import android.support.v4.media.session.MediaSessionCompat

/**
 * Transport controls and media buttons of AudioService's MediaSessionCompat, passed on to the
 * player. Media buttons reach onPlay/onPause/onSkipTo* through the base class's
 * onMediaButtonEvent, which picks play or pause from the session's playback state.
 */
class MediaSessionCallback : MediaSessionCompat.Callback() {
    override fun onPlay() {
        AudioPlayer.play(false)
    }

    override fun onPause() {
        AudioPlayer.pause(false)
    }

    override fun onStop() {
        AudioPlayer.stop(false)
    }

    override fun onSkipToNext() {
        AudioPlayer.playNext(false)
    }

    override fun onSkipToPrevious() {
        AudioPlayer.playPrevious(false)
    }

    override fun onSeekTo(pos: Long) {
        // The session gives milliseconds, the player takes seconds.
        AudioPlayer.seekSeconds(true, AudioSyncUtil.PlaybackAction.SeekToPosition, pos.toDouble() / 1000)
    }

    // One step of the player's own continuous seek (6 s).
    override fun onFastForward() {
        AudioPlayer.seekRelativeSeconds(true, AudioSyncUtil.PlaybackAction.SeekForward1, 6.0)
    }

    override fun onRewind() {
        AudioPlayer.seekRelativeSeconds(true, AudioSyncUtil.PlaybackAction.SeekBackward1, -6.0)
    }
}
