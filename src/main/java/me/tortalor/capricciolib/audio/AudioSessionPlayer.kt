/*
 * Presents AudioPlayer and its playlist to media2 as a single SessionPlayer. Commands are
 * submitted to a single-thread executor, so they run one at a time in submission order and return
 * futures; forwarded commands report RESULT_INFO_SKIPPED once the AudioPlayer call returns, while
 * playlist edits, setMediaItem, audio attributes, repeat, shuffle and playlist metadata changes
 * answer RESULT_ERROR_NOT_SUPPORTED without touching the player. Getters read AudioPlayer state
 * directly on the caller's thread, converting seconds held as Double into milliseconds. initialize
 * must run first: it looks up the AudioManager and registers the two listeners that relay player
 * and playlist events to every session callback on that callback's own executor; before it runs,
 * the volume methods return null and no events are relayed.
 */
package me.tortalor.capricciolib.audio

import android.content.Context
import android.media.AudioManager
import androidx.media.AudioAttributesCompat
import androidx.media2.common.MediaItem
import androidx.media2.common.MediaMetadata
import androidx.media2.common.SessionPlayer
import androidx.media2.common.SessionPlayer.PlayerResult
import com.google.common.util.concurrent.ListenableFuture
import com.google.common.util.concurrent.MoreExecutors
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import me.tortalor.capriccio.MainApplication
import app.errors.I18nManager

object AudioSessionPlayer : SessionPlayer() {
    private const val TAG = "AudioSessionPlayer"
    /**
     * Makes initialize run only once, so the listeners are never registered twice.
     */
    private var initialized = false

    /**
     * Result codes placed in each PlayerResult: commands forwarded to AudioPlayer report the
     * first, refused commands the second.
     */
    private const val RESULT_INFO_SKIPPED = 1
    private const val RESULT_ERROR_NOT_SUPPORTED = -6

    private var audioManager: AudioManager? = null
    /**
     * One worker thread keeps commands serialized; listeningDecorator makes submit return
     * ListenableFuture as SessionPlayer requires.
     */
    private val executor = Executors.newSingleThreadExecutor()
    private val listeningExecutorService = MoreExecutors.listeningDecorator(executor)

    private val playerListener = object : AudioPlayer.PlayerListener {
        override fun onPlaybackState(playbackState: AudioSyncUtil.PlaybackState) {
            val playerState = toPlayerState(playbackState)

            // Each entry pairs a registered callback with its executor, and every notification is
            // posted through that executor.
            for (callers in callbacks) {
                callers.second.execute { callers.first.onPlayerStateChanged(AudioSessionPlayer, playerState) }
            }
        }

        override fun onMetadataChanged() {
            // Builds the item with the detailedMediaItems setting, whereas getCurrentMediaItem
            // always asks for the detailed form.
            val mediaItem = AudioPlayer.getMediaItem(AudioPlayer.settings.detailedMediaItems)

            for (callers in callbacks) {
                callers.second.execute { callers.first.onCurrentMediaItemChanged(AudioSessionPlayer, mediaItem) }
            }
        }

        override fun onPosition(
            fromUser: Boolean,
            actionSource: AudioSyncUtil.PlaybackAction,
            position: Double,
            duration: Double,
            bufferedFraction: Double
        ) {
            // Every position update is reported as a completed seek, converted from seconds to
            // milliseconds (12.345 becomes 12345); origin, action, duration and buffered fraction
            // are not passed on.
            for (callers in callbacks) {
                callers.second.execute {
                    callers.first.onSeekCompleted(AudioSessionPlayer, (position * 1000).toLong())
                }
            }
        }
    }

    private val playlistListener = object : AudioPlaylist.PlaylistListener {
        override fun onPlaylistChanged(reason: AudioPlaylist.ChangeType) {
            // The list and metadata are built once per change and shared by all callbacks; the
            // change reason is not used.
            val mediaItems = getPlaylist()
            val playlistMetadata = getPlaylistMetadata()

            for (callers in callbacks) {
                callers.second.execute { callers.first.onPlaylistChanged(AudioSessionPlayer, mediaItems, playlistMetadata) }
            }
        }
    }

    private fun unsupportedResult(): PlayerResult {
        return PlayerResult(RESULT_ERROR_NOT_SUPPORTED, null)
    }

    /**
     * Runs on the executor thread, and the result does not report whether AudioPlayer actually
     * started.
     */
    private fun playResult(): PlayerResult {
        AudioPlayer.play(false)

        return PlayerResult(RESULT_INFO_SKIPPED, null)
    }

    private fun pauseResult(): PlayerResult {
        AudioPlayer.pause(false)

        return PlayerResult(RESULT_INFO_SKIPPED, null)
    }

    private fun prepareResult(): PlayerResult {
        return PlayerResult(RESULT_INFO_SKIPPED, null)
    }

    /**
     * Milliseconds become fractional seconds for AudioPlayer, so 90500 becomes 90.5.
     */
    private fun seekResult(position: Long): PlayerResult {
        AudioPlayer.seekSeconds(true, AudioSyncUtil.PlaybackAction.SeekToPosition, position.toDouble() / 1000)

        return PlayerResult(RESULT_INFO_SKIPPED, null)
    }

    private fun setSpeedResult(speed: Float): PlayerResult {
        // The value is stored as given; nothing here checks its range.
        AudioPlayer.settings.speed = speed.toDouble()
        return PlayerResult(RESULT_INFO_SKIPPED, null)
    }

    private fun skipToNextResult(): PlayerResult {
        AudioPlayer.playNext(false)
        return PlayerResult(RESULT_INFO_SKIPPED, null)
    }

    private fun skipToPlaylistItemResult(index: Int): PlayerResult {
        AudioPlayer.playIndex(index, false)
        return PlayerResult(RESULT_INFO_SKIPPED, null)
    }

    private fun skipToPreviousResult(): PlayerResult {
        AudioPlayer.playPrevious(false)
        return PlayerResult(RESULT_INFO_SKIPPED, null)
    }

    override fun play(): ListenableFuture<PlayerResult> {
        return listeningExecutorService.submit(Callable { playResult() })
    }

    override fun pause(): ListenableFuture<PlayerResult> {
        return listeningExecutorService.submit(Callable { pauseResult() })
    }

    override fun prepare(): ListenableFuture<PlayerResult> {
        return listeningExecutorService.submit(Callable { prepareResult() })
    }

    override fun removePlaylistItem(value: Int): ListenableFuture<PlayerResult> {
        return listeningExecutorService.submit(Callable { unsupportedResult() })
    }

    override fun addPlaylistItem(index: Int, item: MediaItem): ListenableFuture<PlayerResult> {
        return listeningExecutorService.submit(Callable { unsupportedResult() })
    }

    override fun replacePlaylistItem(index: Int, item: MediaItem): ListenableFuture<PlayerResult> {
        return listeningExecutorService.submit(Callable { unsupportedResult() })
    }

    override fun skipToPlaylistItem(index: Int): ListenableFuture<PlayerResult> {
        return listeningExecutorService.submit(Callable { skipToPlaylistItemResult(index) })
    }

    override fun seekTo(position: Long): ListenableFuture<PlayerResult> {
        return listeningExecutorService.submit(Callable { seekResult(position) })
    }

    override fun getBufferingState(): Int {
        return AudioPlayer.getBufferingState()
    }

    /**
     * Truncates toward zero: 215.9997 seconds becomes 215999 ms.
     */
    override fun getDuration(): Long {
        return (AudioPlayer.getDuration() * 1000).toLong()
    }

    override fun getCurrentPosition(): Long {
        return (AudioPlayer.getPosition() * 1000).toLong()
    }

    override fun getBufferedPosition(): Long {
        return (getCurrentPosition() * AudioPlayer.getBufferedFraction()).toLong()
    }

    override fun getCurrentMediaItemIndex(): Int {
        return AudioPlayer.playlist.currentIndex
    }

    override fun getPreviousMediaItemIndex(): Int {
        return AudioPlayer.playlist.getPreviousIndex()
    }

    override fun getNextMediaItemIndex(): Int {
        return AudioPlayer.playlist.getNextIndex()
    }

    /**
     * Only Playing and Paused have direct equivalents; every other state is reported as idle.
     */
    fun toPlayerState(playbackState: AudioSyncUtil.PlaybackState): Int {
        return when (playbackState) {
            AudioSyncUtil.PlaybackState.Playing -> PLAYER_STATE_PLAYING
            AudioSyncUtil.PlaybackState.Paused -> PLAYER_STATE_PAUSED
            else -> PLAYER_STATE_IDLE
        }
    }

    override fun getCurrentMediaItem(): MediaItem? {
        return AudioPlayer.getMediaItem(true)
    }

    override fun setMediaItem(item: MediaItem): ListenableFuture<PlayerResult> {
        return listeningExecutorService.submit(Callable { unsupportedResult() })
    }

    override fun getPlaybackSpeed(): Float {
        // Reports speed 0 while no stream is active, even though the configured speed is kept in
        // settings.
        return when (AudioPlayer.isStreamActive()) {
            true -> AudioPlayer.settings.speed.toFloat()
            false -> 0f
        }
    }

    override fun setPlaybackSpeed(speed: Float): ListenableFuture<PlayerResult> {
        return listeningExecutorService.submit(Callable { setSpeedResult(speed) })
    }

    override fun getAudioAttributes(): AudioAttributesCompat {
        // Fixed values; setAudioAttributes refuses changes, so these never vary.
        return AudioAttributesCompat.Builder()
            .setUsage(AudioAttributesCompat.USAGE_MEDIA)
            .setContentType(AudioAttributesCompat.CONTENT_TYPE_MUSIC)
            .build()
    }

    override fun setAudioAttributes(attributes: AudioAttributesCompat): ListenableFuture<PlayerResult> {
        return listeningExecutorService.submit(Callable { unsupportedResult() })
    }

    override fun setPlaylist(
        list: MutableList<MediaItem>,
        metadata: MediaMetadata?
    ): ListenableFuture<PlayerResult> {
        return listeningExecutorService.submit(Callable { unsupportedResult() })
    }

    override fun getPlaylist(): List<MediaItem> {
        return AudioPlayer.playlist.getMediaItems()
    }

    override fun getRepeatMode(): Int {
        // Repeat modes other than All and One map to none.
        return when (AudioPlayer.settings.repeatType) {
            AudioSyncUtil.RepeatMode.All -> REPEAT_MODE_ALL
            AudioSyncUtil.RepeatMode.One -> REPEAT_MODE_ONE
            else -> REPEAT_MODE_NONE
        }
    }

    override fun getPlaylistMetadata(): MediaMetadata? {
        // Only a translated display title is set, and the same metadata is built on every call.
        return MediaMetadata.Builder()
            .putString(MediaMetadata.METADATA_KEY_DISPLAY_TITLE, I18nManager.translate("explorer.nowPlayingList"))
            .build()
    }

    override fun updatePlaylistMetadata(metadata: MediaMetadata?): ListenableFuture<PlayerResult> {
        return listeningExecutorService.submit(Callable { unsupportedResult() })
    }

    override fun skipToNextPlaylistItem(): ListenableFuture<PlayerResult> {
        return listeningExecutorService.submit(Callable { skipToNextResult() })
    }

    override fun skipToPreviousPlaylistItem(): ListenableFuture<PlayerResult> {
        return listeningExecutorService.submit(Callable { skipToPreviousResult() })
    }

    override fun getShuffleMode(): Int {
        // Any shuffle mode other than Off is reported as shuffling all.
        return when (AudioPlayer.settings.shuffleType) {
            AudioSyncUtil.ShuffleMode.Off -> SHUFFLE_MODE_NONE
            else -> SHUFFLE_MODE_ALL
        }
    }

    override fun setRepeatMode(value: Int): ListenableFuture<PlayerResult> {
        return listeningExecutorService.submit(Callable { unsupportedResult() })
    }

    override fun getPlayerState(): Int {
        return toPlayerState(AudioPlayer.playbackState)
    }

    override fun setShuffleMode(value: Int): ListenableFuture<PlayerResult> {
        return listeningExecutorService.submit(Callable { unsupportedResult() })
    }

    /**
     * Current music-stream volume over its maximum, e.g. 7 of 15 gives about 0.467; returns null
     * when no AudioManager was found or a call throws.
     */
    fun getVolumeFraction(): Double? {
        val audioManager = audioManager ?: return null

        return try {
            audioManager.getStreamVolume(AudioManager.STREAM_MUSIC).toDouble() /
                    audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    fun initialize() {
        if (initialized) {
            return
        }

        // A failed or null lookup leaves audioManager null, but listeners are still registered and
        // the flag still set, so the lookup is never retried.
        try {
            val context = MainApplication.context
            audioManager = context?.getSystemService(Context.AUDIO_SERVICE) as AudioManager?
        } catch (e: Exception) {
            e.printStackTrace()
        }

        AudioPlayer.addListener(TAG, playerListener)
        AudioPlayer.playlist.addListener(playlistListener)

        initialized = true
    }

    fun increaseVolume(): Double? {
        val audioManager = audioManager ?: return null

        return try {
            val volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
            val maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
            // The step grows with the stream's range through integer division: a maximum of 15
            // gives a step of 1, a maximum of 50 gives 3; from 14 of 15 the result 15 is within
            // range, and any overshoot is clamped to the maximum.
            var newVolume = volume + 1 + maxVolume / 25

            if (newVolume > maxVolume) {
                newVolume = maxVolume
            }

            // Flags are 0, so no volume UI flag is passed.
            audioManager.setStreamVolume(
                AudioManager.STREAM_MUSIC,
                newVolume,
                0
            )

            // Re-reads the volume after setting it, so the returned fraction reflects the value
            // the system actually holds.
            getVolumeFraction()
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    fun decreaseVolume(): Double? {
        val audioManager = audioManager ?: return null

        return try {
            val volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
            val maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
            // Same step as increaseVolume, clamped at 0: from 1 with a maximum of 15 the result is
            // -1, which becomes 0.
            var newVolume = volume - 1 - maxVolume / 25

            if (newVolume < 0) {
                newVolume = 0
            }

            audioManager.setStreamVolume(
                AudioManager.STREAM_MUSIC,
                newVolume,
                0
            )

            getVolumeFraction()
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }
}
