package me.tortalor.capricciolib.audio

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.media.AudioManager

/**
 * ACTION_AUDIO_BECOMING_NOISY (headphones unplugged): pauses at once. A pause left by a
 * transient focus loss is cleared, so a later focus gain does not resume on the speaker.
 */
class NoisyReceiver(private val service: AudioService) : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        if (intent?.action != AudioManager.ACTION_AUDIO_BECOMING_NOISY) return
        service.clearFocusPause()
        if (AudioPlayer.playbackState == AudioSyncUtil.PlaybackState.Playing) AudioPlayer.pause(true)
    }
}
