/*
 * Plays playlist tracks through one BASS mixer stream (streamHandle), which takes in the current
 * AudioFile's decoded stream. DSP callbacks on the mixer scale volume and apply crossfeed, and
 * BASS syncs handle fades, track end, A-B repeat and stream metadata. Controls such as play,
 * pause, stop, playNext and the seek methods change the mixer and the current track under lock,
 * then post listener callbacks to the main thread. Loading is asynchronous: loadCurrentTrack calls
 * prepareAudio, and its callback applies gain, speed and pitch, adds the stream to the mixer and
 * arms the end sync. initialize must run first to hook the listeners and start the engine, and
 * release undoes it.
 */
package me.tortalor.capricciolib.audio

import android.content.ComponentName
import android.content.Context
import android.graphics.BitmapFactory
import android.media.ThumbnailUtils
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.media2.common.MediaItem
import androidx.media2.common.MediaMetadata
import androidx.media2.common.SessionPlayer
import androidx.media2.session.MediaController
import androidx.media2.session.SessionToken
import com.un4seen.bass.BASS
import com.un4seen.bass.BASSmix
import file.AudioFile
import file.FileUtil
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import java.util.Timer
import java.util.TimerTask
import kotlin.math.pow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import me.tortalor.capriccio.MainApplication
import me.tortalor.capricciolib.audio.AudioPlaylist.UpdateReason
import me.tortalor.capricciolib.audio.AudioSyncUtil.AudioDriver
import me.tortalor.capricciolib.audio.AudioSyncUtil.EffectSource
import me.tortalor.capricciolib.audio.AudioSyncUtil.GainLevel
import me.tortalor.capricciolib.audio.AudioSyncUtil.PlaybackAction
import me.tortalor.capricciolib.audio.AudioSyncUtil.PlaybackState
import me.tortalor.capricciolib.audio.AudioSyncUtil.PrioritizeMode
import me.tortalor.capricciolib.audio.AudioSyncUtil.RepeatMode
import me.tortalor.capricciolib.audio.AudioSyncUtil.ShuffleMode
import me.tortalor.capricciolib.audio.AudioTagKeys.TagKey
import me.tortalor.capricciolib.audio.PlaybackController.PlaybackListener
import app.errors.ErrorMessages

/**
 * A single shared instance. Its state is read and written by UI calls, Timer threads and BASS sync
 * and DSP callbacks, so the track fields are touched under lock.
 */
object AudioPlayer {
    // region Models

    data class NotificationData(
        val showingTitle: String = "",
        val showingSubtitle: String = "",
        val title: String = "",
        val artist: String = "",
        val albumTitle: String = "",
        val albumArt: ByteBuffer? = null,
        val state: PlaybackState = PlaybackState.Stopped,
        val playbackPosition: Double = 0.0,
        val playbackLength: Double = 0.0,
        val playbackSpeed: Double = 1.0
    )
    // endregion

    // region Interfaces

    interface PlayerListener {
        /**
         * Every callback has an empty default, so a listener overrides only what it needs; the
         * post helpers below deliver them through the main-thread handler.
         */
        fun onPlaybackState(playbackState: PlaybackState) {}
        fun onMetadataChanged() {}
        /**
         * position and duration are in seconds measured from the track's audioStartOffset;
         * bufferedFraction goes up to 1.0, which is also reported when no track is loaded.
         */
        fun onPosition(fromUser: Boolean, actionSource: PlaybackAction, position: Double, duration: Double, bufferedFraction: Double) {}
        fun onStop() {}
        fun onPause() {}
        fun onPlay() {}
        fun onLoading(loading: Boolean) {}
        fun onBuffering() {}
        fun onIdle() {}
        /**
         * total and remaining are whole minutes; active is false once the sleep timer is cancelled
         * or has run out.
         */
        fun onSleepTimer(active: Boolean, total: Int, remaining: Int) {}
        /**
         * Either bound is null when not set; both null means A-B repeat is off.
         */
        fun onAbRepeatChanged(start: Double?, end: Double?) {}
        fun onReset() {}
        fun onError(error: String) {}
    }
    // endregion

    // region State

    private val TAG = "AudioPlayer"

    /**
     * Listener dispatch in this object is posted here, so listeners run on the main thread in
     * posting order, even when the trigger came from a Timer or BASS thread.
     */
    private val mainHandler: Handler = Handler(Looper.getMainLooper())
    private val scope: CoroutineScope = CoroutineScope(Dispatchers.Default)

    /**
     * Replaced by initialize; the default instance is used only until then.
     */
    var settings: PlaybackController = PlaybackController()
        private set

    val playlist: AudioPlaylist = AudioPlaylist()
    val effects: AudioEffect = AudioEffect()

    /**
     * The DSP and sync procedures are created once and kept in fields, so every registration
     * passes the same instance and the objects stay reachable while BASS holds them.
     */
    private val volumeDsp: BASS.DSPPROC = BASS.DSPPROC { handle, channel, buffer, length, user -> applyVolume(handle, channel, buffer, length, user) }
    private val crossfeedDsp: BASS.DSPPROC = BASS.DSPPROC { handle, channel, buffer, length, user -> applyCrossfeed(handle, channel, buffer, length, user) }
    private val freeStreamSync: BASS.SYNCPROC = BASS.SYNCPROC { handle, channel, data, user -> onFreeStreamSync(handle, channel, data, user) }
    private val fadeOutEndSync: BASS.SYNCPROC = BASS.SYNCPROC { handle, channel, data, user -> onFadeOutEndSync(handle, channel, data, user) }
    private val pauseSync: BASS.SYNCPROC = BASS.SYNCPROC { handle, channel, data, user -> onMixerPauseSync(handle, channel, data, user) }
    private val streamEndSync: BASS.SYNCPROC = BASS.SYNCPROC { handle, channel, data, user -> onStreamEnd(handle, channel, data, user) }
    private val abRepeatSync: BASS.SYNCPROC = BASS.SYNCPROC { handle, channel, data, user -> onAbRepeatSync(handle, channel, data, user) }
    /**
     * Public so that code outside this object can register it on a stream; the handler acts only
     * when the channel is the current track's stream.
     */
    val metaChangeSync: BASS.SYNCPROC = BASS.SYNCPROC { handle, channel, data, user -> onMetaChangeSync(handle, channel, data, user) }

    /**
     * Target mixer volume for the fades in play, duckVolume and restoreVolume; nothing here
     * assigns it, so it stays 1.0.
     */
    private var mixerVolume: Double = 1.0
    /**
     * Read from a BASS config value in initBass; it chooses float or 16-bit sample handling in
     * both DSPs and in the mixer flags, and it is passed to prepareAudio.
     */
    var useFloat: Boolean = true
        private set

    /**
     * Guards currentTrack and currentSource against concurrent use from Timer and BASS callback
     * threads.
     */
    private val lock: Any = Any()

    /**
     * The mixer stream handle, 0 until initBass creates the mixer; play, pause, fade and pan calls
     * target it.
     */
    private var streamHandle: Int = 0
    /**
     * Multiplier that applyVolume applies to every mixer block; updateGainScale sets it.
     */
    private var volumeScale: Float = 1.0f
    /**
     * Total gain in dB reported by effects.applyEffectChain; updateGainScale lowers volumeScale by
     * a share of it.
     */
    private var effectGainDb: Double = 0.0

    /**
     * Handle of the crossfeed DSP on the mixer, 0 when it is not installed. freeEngine resets it
     * because BASS_Free discards the mixer and its DSPs.
     */
    private var dspHandle: Int = 0

    /**
     * The playlist item and its AudioFile for the loaded track; loadCurrentTrack sets the two
     * together and unloadCurrent clears them together.
     */
    private var currentSource: AudioPlaylistItem? = null
    private var currentTrack: AudioFile? = null

    /**
     * A-B bounds are kept in seconds after audioStartOffset for listeners. Their byte twins are
     * source positions used for the actual seek and sync, and detachTrack clears all four when a
     * track leaves.
     */
    var abStart: Double? = null
        private set
    private var abStartBytes: Long? = null
    var abEnd: Double? = null
        private set
    private var abEndBytes: Long? = null

    /**
     * True while continuous seeking runs, so onStreamEnd ignores end syncs caused by scanning past
     * the end.
     */
    private var ignoringStreamEnd: Boolean = false
    /**
     * A pending skip after an error. armStreamEnd, pause and stop cancel it, so a stale skip
     * cannot fire later.
     */
    private var autoNextTimer: Timer? = null

    /**
     * Tracked apart from BASS channel activity: a mixer still fading out after pause is PLAYING to
     * BASS while this is already Paused.
     */
    var playbackState: PlaybackState = PlaybackState.Stopped
        private set
    /**
     * Signed seek step in seconds per timer tick: +6 forward, −6 backward, 0 when idle.
     */
    private var seekSpeed: Double = 0.0

    /**
     * Sleep timer counters in minutes; remaining drops by one on each tick.
     */
    private var sleepTimerTotal: Int = 0
    private var sleepTimerRemaining: Int = 0

    /**
     * Makes initBass and freeEngine idempotent; restartOutput relies on freeEngine clearing it so
     * that initBass runs again.
     */
    private var initialized: Boolean = false
    /**
     * The sleep timer's Timer. Non-null means the sleep timer is active, which is what
     * postNotifySleepTimer reports.
     */
    private var progressTimer: Timer? = null
    private var seekTimer: Timer? = null

    private var mediaController: MediaController? = null

    /**
     * Keyed by caller-chosen strings; adding under an existing key replaces the old listener.
     */
    private val listeners: HashMap<String, PlayerListener> = hashMapOf()
    // endregion

    // region Settings Listener

    private val settingsListener: PlaybackListener = object : PlaybackListener {
        override fun onRepeatTypeChanged(repeatType: RepeatMode) {
            // Repeat and shuffle decide the flag passed when the end sync is armed, so the sync is
            // re-armed for the current track.
            armStreamEnd()
        }

        override fun onCrossfadeChanged(crossfadeMs: Int) {
            // Only notifies; the new crossfade time is read the next time a track is attached or
            // detached.
            notifyTrackChanged()
        }

        override fun onShuffleTypeChanged(shuffleType: ShuffleMode) {
            armStreamEnd()
        }

        override fun onPitchChanged(value: Double) {
            // Pitch, speed and replay gain apply to the loaded stream now; streams loaded later
            // get them in onFileAvailable.
            applyPitch()
        }

        override fun onClippingPreventionLevelChanged(clippingPreventionLevel: GainLevel) {
            // Clipping level and default volume both feed volumeScale, which applyVolume reads on
            // its next block.
            updateGainScale()
        }

        override fun onBs2bChanged(enabled: Boolean, profile: String) {
            // The profile is set even when crossfeed is already on, because setCrossfeedEnabled
            // then does nothing.
            effects.crossfeed.setProfile(profile)
            setCrossfeedEnabled(enabled)
        }

        override fun onDefaultVolumeChanged(value: Double) {
            updateGainScale()
        }

        override fun onSpeedChanged(value: Double) {
            applySpeed()
        }

        override fun onReplayGainModeChanged(replayGainMode: PrioritizeMode) {
            applyReplayGain()
        }

        override fun onOutputMethodChanged(outputMethod: AudioDriver) {
            // Output method and buffer size are read only in initBass, so the engine is torn down
            // and rebuilt, and the track, position and playing state are restored.
            restartOutput()
        }

        override fun onBalanceChanged(value: Double) {
            applyPan()
        }

        override fun onBufferSizeChanged(bufferSize: Int) {
            restartOutput()
        }
    }

    private val playlistListener: AudioPlaylist.PlaylistListener = object : AudioPlaylist.PlaylistListener {
        override fun onIndexChanged(index: Int, size: Int, reason: UpdateReason) {
            // Reloads only when the playlist's current item differs from the loaded one. When a
            // caller such as playNext has already cleared the track, reloadTrack returns at once
            // and that caller does the load itself.
            reloadTrack(false)
        }
    }

    private val effectsListener: AudioEffect.EffectListener = object : AudioEffect.EffectListener {
        override fun onEffectChanged(effectSource: EffectSource, effectId: Int, effectEnabled: Boolean) {
            // Rebuilds the effect chain on the mixer and recomputes the clipping-prevention scale
            // from the new gain.
            refreshEffectChain()
        }
    }

    // endregion

    // region Listener Registration

    fun removeListener(key: String) {
        listeners.remove(key)
    }

    fun addListener(key: String, callback: PlayerListener) {
        listeners[key] = callback
    }

    fun initialize(setting: PlaybackController) {
        // Settings are stored before initBass, which reads the buffer size, output method,
        // crossfeed flag and title from them.
        settings = setting
        setting.addCallback(settingsListener)
        playlist.setSettings(settings)
        // Effects are loaded and the crossfeed profile is set before initBass, because initBass
        // installs crossfeed and applies the effect chain.
        effects.load()
        effects.crossfeed.setProfile(settings.bs2bProfile)
        initBass()
        // The playlist and effect listeners are added after the engine starts, so their callbacks
        // find a mixer.
        playlist.addListener(playlistListener)
        effects.addListener(effectsListener)
    }
    // endregion

    // region Playback Control

    fun play(skipFade: Boolean) {
        // Needs a mixer and a non-empty playlist; otherwise nothing happens and no state changes.
        if (streamHandle == 0) return
        if (playlist.getSize() <= 0) return

        // If the mixer is already playing or stalled, return so the fade-in and notifications are
        // not repeated. A mixer still fading out after a pause plays on.
        when (BASS.BASS_ChannelIsActive(streamHandle)) {
            BASS.BASS_ACTIVE_PLAYING -> if (playbackState == PlaybackState.Playing) return
            BASS.BASS_ACTIVE_STALLED -> return
        }

        postNotifyBuffering()
        val previousState = playbackState

        // Restarts output after a BASS_Pause from pause or stop.
        BASS.BASS_Start()

        // Drops syncs registered on the mixer, such as a pending mixerPause or mixerStop slide
        // sync, so that a fade-out still running does not pause the mixer after this play.
        AudioSyncUtil.removeStreamSyncs(streamHandle)
        BASS.BASS_ChannelPlay(streamHandle, false)

        if (!skipFade && settings.fadeEnabled) { // Fade in
            // Slides from the current mixer volume up to mixerVolume over fadeMs; pause and stop
            // leave the volume at 0, so the fade starts from silence.
            BASS.BASS_ChannelSlideAttribute(streamHandle, BASS.BASS_ATTRIB_VOL, mixerVolume.toFloat(), settings.fadeMs)
        } else { // Instant play
            BASS.BASS_ChannelSetAttribute(streamHandle, BASS.BASS_ATTRIB_VOL, mixerVolume.toFloat())
        }

        if (previousState != PlaybackState.Playing) { // Update Playback State
            playbackState = PlaybackState.Playing

            postNotifyPlaybackState()
        }

        // Loads the playlist's current item only when no track is loaded or the loaded one has an
        // error; an error-free track stays.
        loadCurrentTrack(true)

        notifyPositionChanged(false, PlaybackAction.Unknown)
        postNotifyPlay()
    }

    fun pause(skipFade: Boolean) {
        // With a fade, pausePlayback slides the mixer to 0 and onMixerPauseSync pauses it at the
        // end. Without a fade, the mixer pauses now and BASS_Pause also halts output.
        postNotifyIdle()
        pausePlayback(skipFade, false)

        if (skipFade || !settings.fadeEnabled) {
            BASS.BASS_Pause()
        }

        // The state becomes Paused at once, even while the fade is still audible.
        playbackState = PlaybackState.Paused

        postNotifyPlaybackState()
        notifyPositionChanged(false, PlaybackAction.Unknown)

        autoNextTimer?.cancel()
        autoNextTimer = null

        postNotifyPause()
    }

    fun stop(skipFade: Boolean) {
        postNotifyStop()

        // The file's handle is read under lock before clearCurrent drops currentTrack, so the
        // instant path can still pause that stream afterwards.
        val fileHandle = synchronized(lock) { currentTrack?.streamHandle ?: 0 }

        AudioSyncUtil.removeStreamSyncs(streamHandle)

        if (!skipFade && settings.fadeEnabled) { // Fade out
            val payload = hashMapOf<String, Any>("isStop" to true)
            // The mixerStop payload marks this slide as a stop, so when the fade ends,
            // onMixerPauseSync stops the mixer and clears the track.
            AudioSyncUtil.addSync(false, "mixerStop", streamHandle, BASS.BASS_SYNC_SLIDE or BASS.BASS_SYNC_ONETIME, 0, pauseSync, payload)
            BASS.BASS_ChannelSlideAttribute(streamHandle, BASS.BASS_ATTRIB_VOL, 0f, settings.fadeMs)
        } else { // Instant stop
            BASS.BASS_ChannelSetAttribute(streamHandle, BASS.BASS_ATTRIB_VOL, 0f)
            BASS.BASS_ChannelStop(streamHandle)

            // Rewinds before clearCurrent, because seekSeconds does nothing once currentTrack is
            // null.
            seekSeconds(false, PlaybackAction.Stop, 0.0)

            clearCurrent(true)

            BASS.BASS_ChannelPause(fileHandle)
            BASS.BASS_Pause()
        }

        // As in pause, the state changes before any fade has finished.
        playbackState = PlaybackState.Stopped

        postNotifyPlaybackState()
        notifyPositionChanged(false, PlaybackAction.Unknown)

        autoNextTimer?.cancel()
        autoNextTimer = null

        postNotifyReset()
    }

    /**
     * Decides from playbackState alone, so a mixer still fading out after pause counts as paused
     * and is played again.
     */
    fun togglePlayPause(skipFade: Boolean): PlaybackState =
        if (playbackState == PlaybackState.Playing) {
            pause(skipFade)

            PlaybackState.Paused
        } else {
            play(skipFade)

            PlaybackState.Playing
        }

    fun playNext(skipFade: Boolean) {
        if (playlist.getSize() <= 0) return

        // Clears the scanning flag so the new track's end is handled again.
        setIgnoringStreamEnd(false)

        // The old track is detached first, with a crossfade unless skipFade, because
        // loadCurrentTrack keeps an error-free loaded track.
        clearCurrent(skipFade)

        playlist.setCurrentIndex(playlist.getNextIndex(), false, UpdateReason.Next)
        loadCurrentTrack(skipFade)
    }

    fun playPrevious(skipFade: Boolean) {
        if (playlist.getSize() <= 0) return

        // Restart threshold: at 7.2 s this seeks to 0 and stays on the track; at 3.0 s it moves to
        // the previous item.
        if (getPosition() >= 5.0) {
            seekSeconds(false, PlaybackAction.UnderPlayPreviousThreshold, 0.0)

            return
        }

        setIgnoringStreamEnd(false)

        clearCurrent(skipFade)

        playlist.setCurrentIndex(playlist.getPreviousIndex(), false, UpdateReason.Previous)
        loadCurrentTrack(skipFade)
    }

    fun playIndex(index: Int, skipFade: Boolean, seekFileTime: Double? = null) {
        val size = playlist.getSize()

        if (size <= 0) return
        // An out-of-range index, such as 5 in a five-item playlist, is ignored with no change.
        if (index < 0 || index >= size) return

        setIgnoringStreamEnd(false)

        clearCurrent(skipFade)

        playlist.setCurrentIndex(index, true, UpdateReason.IndexChange)
        // seekFileTime, if given, is applied in seconds after audioStartOffset before the stream
        // joins the mixer.
        loadCurrentTrack(skipFade, seekFileTime)
    }

    fun reloadTrack(skipFade: Boolean) {
        synchronized(lock) {
            // Does nothing when no track is loaded or the loaded item is still the playlist's
            // current one, so repeated index events do not restart the track.
            val currentItem = currentSource ?: return
            val latestItem = playlist.getCurrentItem()

            if (currentItem == latestItem) return
        }

        setIgnoringStreamEnd(false)

        clearCurrent(skipFade)
        loadCurrentTrack(skipFade)
    }

    fun restartOutput(): Boolean {
        // State and position are captured before freeEngine clears the track. Loading at the old
        // position and resuming without a fade restores both, and paused or stopped playback stays
        // that way.
        val previousState = playbackState
        val previousPosition = getPosition()

        freeEngine()
        initBass()

        loadCurrentTrack(true, previousPosition)

        if (previousState == PlaybackState.Playing) play(true)

        return true
    }

    // endregion

    // region Seek and Position

    fun seekRelative(fromUser: Boolean, actionSource: PlaybackAction, scaleFactor: Double) {
        // scaleFactor is a fraction of the duration: 0.25 of a 200 s track seeks to 50 s. Nothing
        // is clamped here, and seekSeconds ignores negative targets.
        val targetPos = synchronized(lock) {
            val currentFile = currentTrack ?: return
            if (currentFile.streamHandle == 0) return

            computeDuration() * scaleFactor
        }

        seekSeconds(fromUser, actionSource, targetPos)
    }

    fun seekRelativeSeconds(fromUser: Boolean, actionSource: PlaybackAction, offsetSeconds: Double) {
        val targetPos = synchronized(lock) {
            val currentFile = currentTrack ?: return
            if (currentFile.streamHandle == 0) return

            // Clamped to the track: at 198 s of a 200 s track, +6 gives 200 s; at 4 s, −6 gives 0.
            val computedDuration = computeDuration()
            (getFilePosition() + offsetSeconds).coerceAtMost(computedDuration).coerceAtLeast(0.0)
        }

        seekSeconds(fromUser, actionSource, targetPos)
    }

    fun seekBytes(fromUser: Boolean, actionSource: PlaybackAction, bytePos: Long, resetMixer: Boolean = true) {
        // bytePos is a raw byte position in the source stream, so audioStartOffset is not added;
        // negative positions are ignored.
        if (bytePos < 0) return

        synchronized(lock) {
            val currentFile = currentTrack ?: return
            if (currentFile.streamHandle == 0) return

            // With resetMixer, the source is repositioned through BASSmix and the mixer's own
            // position is set to 0. Without it, only the source stream moves, which
            // loadCurrentTrack uses before the stream joins the mixer.
            if (resetMixer) {
                BASSmix.BASS_Mixer_ChannelSetPosition(currentFile.streamHandle, bytePos, BASS.BASS_POS_BYTE)
                BASS.BASS_ChannelSetPosition(streamHandle, 0, BASS.BASS_POS_BYTE)
            } else {
                BASS.BASS_ChannelSetPosition(currentFile.streamHandle, bytePos, BASS.BASS_POS_BYTE)
            }
        }

        notifyPositionChanged(fromUser, actionSource)
    }

    fun seekSeconds(fromUser: Boolean, actionSource: PlaybackAction, seconds: Double, resetMixer: Boolean = true) {
        if (seconds < 0.0) return

        synchronized(lock) {
            val currentFile = currentTrack ?: return
            if (currentFile.streamHandle == 0) return

            // seconds are counted from audioStartOffset: 30 s in a track that starts 12 s into the
            // stream converts 42 s to bytes.
            val seekOffset = BASS.BASS_ChannelSeconds2Bytes(currentFile.streamHandle, seconds + currentFile.audioStartOffset)

            if (resetMixer) {
                BASSmix.BASS_Mixer_ChannelSetPosition(currentFile.streamHandle, seekOffset, BASS.BASS_POS_BYTE)
                BASS.BASS_ChannelSetPosition(streamHandle, 0, BASS.BASS_POS_BYTE)
            } else {
                BASS.BASS_ChannelSetPosition(currentFile.streamHandle, seekOffset, BASS.BASS_POS_BYTE)
            }
        }

        notifyPositionChanged(fromUser, actionSource)
    }

    fun startSeeking(forward: Boolean) {
        // Each tick moves 6 s. With a tick every 300 ms after a 10 ms delay, scanning covers about
        // 20 s of audio per second.
        val scaleFactor = 6.0

        seekSpeed = if (forward) scaleFactor else -scaleFactor

        // A running timer keeps going and only picks up the new direction, so repeated calls do
        // not stack timers.
        if (seekTimer != null) return

        seekTimer = Timer().apply {
            scheduleAtFixedRate(object : TimerTask() {
                override fun run() {
                    // The seek runs on the main thread, and seekSpeed is read at each tick, so a
                    // change of direction takes effect on the next tick.
                    mainHandler.post { seekRelativeSeconds(true, if (seekSpeed > 0) PlaybackAction.ContinuousSeekForward else PlaybackAction.ContinuousSeekBackward, seekSpeed)}
                }
            }, 10L, 300L)
        }

        // End syncs are ignored while scanning, so reaching the end does not advance the playlist.
        setIgnoringStreamEnd(true)
    }

    fun stopSeeking() {
        // Does nothing when not seeking, so the scanning flag is cleared only when a scan really
        // stops.
        seekTimer?.run {
            cancel()

            seekTimer = null
            seekSpeed = 0.0

            setIgnoringStreamEnd(false)
        }
    }
    // endregion

    // region Track Accessors

    fun clearCurrent(skipFade: Boolean) {
        synchronized(lock) {
            // Locked wrapper; unloadCurrent itself expects the caller to hold lock.
            unloadCurrent(skipFade)
        }
    }

    fun unloadCurrent(skipFade: Boolean) {
        val currentFile = currentTrack ?: return

        // Detaches with a crossfade only while playing and when skipFade is false; a paused or
        // stopped track is removed at once.
        detachTrack(currentFile, playbackState != PlaybackState.Playing || skipFade)

        if (playbackState != PlaybackState.Playing) {
            // While not playing, the mixer's position is reset to 0 after the stream is removed.
            BASS.BASS_ChannelSetPosition(streamHandle, 0, BASS.BASS_POS_BYTE)
        }

        currentSource = null
        currentTrack = null
    }

    fun loadCurrentTrack(skipFade: Boolean, seekFilePos: Double? = null) {
        synchronized(lock) {
            val previousFile = currentTrack

            if (previousFile != null) {
                // An error-free loaded track is kept, and the method returns before notifying. A
                // track that failed is unloaded and loaded again from the playlist's current item,
                // so callers that change tracks clear the current one first.
                if (previousFile.errorMessage == ErrorMessages.noError) return

                unloadCurrent(true)
            }

            val activeItem = playlist.getCurrentItem()
            // With no AudioFile for the current item, nothing is loaded and the notifications
            // below are skipped.
            val activeFile = playlist.getAudioFile(activeItem) ?: return

            // The fields are set before prepareAudio, so the callback can tell whether this file
            // is still the current one.
            currentSource = activeItem
            currentTrack = activeFile

            activeFile.addCallback(object : AudioFile.AudioCallback {
                override fun onAudioReady(sourceStream: Int, tempoStream: Int, error: String) {
                    if (currentTrack != activeFile) {
                        // A file that was replaced while it was preparing is released after 1000
                        // ms instead of being played.
                        activeFile.scheduleRelease(1000)

                        return
                    }

                    when (error) {
                        ErrorMessages.noError -> {
                            onFileAvailable(tempoStream)
                        }
                        else -> handleError(error)
                    }
                }

                private fun onFileAvailable(handle: Int) {
                    // Replay gain, speed and pitch are applied to the new stream before it enters
                    // the mixer.
                    applyReplayGain()
                    applySpeed()
                    applyPitch()

                    // The requested start is set on the stream itself before it joins the mixer,
                    // hence resetMixer false.
                    if (seekFilePos != null) {
                        seekSeconds(false, PlaybackAction.PlaybackPreparation, seekFilePos, false)
                    }

                    // Attached without a fade when skipFade is set or playback is not running.
                    attachStreamToMixer(handle, skipFade || playbackState != PlaybackState.Playing)
                    // The end sync is armed only now, because armStreamEnd needs a non-zero stream
                    // handle.
                    armStreamEnd()

                    // Listens for in-stream metadata changes; metaChangeSync then clears the file's
                    // cache and notifies listeners.
                    if (activeFile.isReady) {
                        AudioSyncUtil.addSync(false, "streamingMetaChangeMeta", activeFile.streamHandle, BASS.BASS_SYNC_META, 0, metaChangeSync, 0)
                        AudioSyncUtil.addSync(false, "streamingMetaChangeOGG", activeFile.streamHandle, BASS.BASS_SYNC_OGG_CHANGE, 0, metaChangeSync, 0)
                    }

                    notifyTrackChanged()
                    notifyPositionChanged(false, PlaybackAction.PlaybackPreparation)
                }
            })

            // prepareAudio receives the same useFloat that chose the mixer's sample format.
            activeFile.prepareAudio(useFloat)
        }

        // These report the new item at once, before its stream is ready; onFileAvailable sends
        // them again once the stream is in the mixer.
        notifyTrackChanged()
        notifyPositionChanged(false, PlaybackAction.PlaybackPreparation)
    }

    // endregion

    // region Track Information

    fun getTagMap(): Map<String, Any?> = synchronized(lock) {
        val trackTags = hashMapOf<String, Any?>()

        // Merge tags
        trackTags.putAll(currentTrack?.tags ?: hashMapOf())
        // Playlist-item tags are merged after the file's tags, so for a shared key the item's
        // value wins.
        trackTags.putAll(currentSource?.tagInfo ?: hashMapOf())

        // Callers receive the result of applyDisplayFallbacks on the merged map.
        AudioTagKeys.applyDisplayFallbacks(trackTags as MutableMap<String, Any>)
    }

    /**
     * Any exception while building yields null instead of partial metadata.
     */
    fun getMetadata(withAlbumArt: Boolean): MediaMetadata? = try {
        val tagMap = getTagMap()
        val metaBuilder = MediaMetadata.Builder()

        if (tagMap.containsKey(TagKey.ShowingTitle.value)) {
            metaBuilder.putString(MediaMetadata.METADATA_KEY_TITLE, tagMap[TagKey.ShowingTitle.value].toString())
            metaBuilder.putString(MediaMetadata.METADATA_KEY_DISPLAY_TITLE, tagMap[TagKey.ShowingTitle.value].toString())
        }

        if (tagMap.containsKey(TagKey.ShowingSubtitle.value)) metaBuilder.putString(MediaMetadata.METADATA_KEY_DISPLAY_SUBTITLE, tagMap[TagKey.ShowingSubtitle.value].toString())
        if (tagMap.containsKey(TagKey.Artist.value)) metaBuilder.putString(MediaMetadata.METADATA_KEY_ARTIST, tagMap[TagKey.Artist.value].toString())
        if (tagMap.containsKey(TagKey.AlbumTitle.value)) metaBuilder.putString(MediaMetadata.METADATA_KEY_ALBUM, tagMap[TagKey.AlbumTitle.value].toString())

        // Album art is decoded only when withAlbumArt is true, and is cut to a 400×400 thumbnail.
        if (withAlbumArt) {
            if (tagMap.containsKey(TagKey.AlbumArt.value)) {
                val imageBuffer = tagMap[TagKey.AlbumArt.value] as ByteBuffer?

                if (imageBuffer != null) try {
                    // array() works only on array-backed buffers; a failure here is caught, and
                    // the metadata is still built without art.
                    val imageBytes = imageBuffer.array()
                    // A bitmap that fails to decode gives null art.
                    metaBuilder.putBitmap(MediaMetadata.METADATA_KEY_ART, BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size)?.let {
                            ThumbnailUtils.extractThumbnail(it, 400, 400)
                    })
                } catch (ex: Exception) {
                    ex.printStackTrace()
                }
            }
        }

        // Seconds to milliseconds: 215.3 s becomes 215300.
        metaBuilder.putLong(MediaMetadata.METADATA_KEY_DURATION, (getDuration() * 1000).toLong())
        metaBuilder.build()
    } catch (ex: Exception) {
        ex.printStackTrace()

        null
    }

    fun getMediaItem(withAlbumArt: Boolean): MediaItem? {
        // Null metadata gives a null item.
        val metaData = getMetadata(withAlbumArt) ?: return null

        return MediaItem.Builder().setMetadata(metaData).build()
    }

    fun getNotificationData(withAlbumArt: Boolean): NotificationData? = try {
        buildNotificationData(getTagMap(), withAlbumArt)
    } catch (ex: Exception) {
        null
    }

    fun buildNotificationData(tag: Map<String, Any?>, withAlbumArt: Boolean): NotificationData? = try {
        // A missing key gives an empty string; a key present with a null value becomes the text
        // "null" through the string template.
        val showingTitle = if (tag.containsKey(TagKey.ShowingTitle.value)) "${tag[TagKey.ShowingTitle.value]}" else ""
        val showingSubtitle = if (tag.containsKey(TagKey.ShowingSubtitle.value)) "${tag[TagKey.ShowingSubtitle.value]}" else ""
        val title = if (tag.containsKey(TagKey.Title.value)) "${tag[TagKey.Title.value]}" else ""
        val artist = if (tag.containsKey(TagKey.Artist.value)) "${tag[TagKey.Artist.value]}" else ""
        val albumTitle = if (tag.containsKey(TagKey.AlbumTitle.value)) "${tag[TagKey.AlbumTitle.value]}" else ""
        // Art is passed on as the raw ByteBuffer without decoding. A value of another type makes
        // the cast throw, and the whole result is null.
        val albumArt = if (withAlbumArt) tag[TagKey.AlbumArt.value] as ByteBuffer? else null

        NotificationData(
            showingTitle = showingTitle,
            showingSubtitle = showingSubtitle,
            title = title,
            artist = artist,
            albumTitle = albumTitle,
            albumArt = albumArt,
            state = playbackState,
            playbackPosition = getPosition(),
            playbackLength = getDuration(),
            playbackSpeed = settings.speed
        )
    } catch (ex: Exception) {
        null
    }

    fun getBufferingState(): Int {
        val bufferedFraction: Double

        synchronized(lock) {
            // This local shadows the field and holds the mixer's BASS activity code; when the
            // mixer is stalled, that code itself is returned.
            val playbackState = BASS.BASS_ChannelIsActive(streamHandle)

            if (playbackState == BASS.BASS_ACTIVE_STALLED) return playbackState

            bufferedFraction = currentTrack?.bufferedFraction ?: 1.0
        }

        return when {
            // With no track, the fraction counts as 1.0 and gives COMPLETE; 0.4 gives
            // BUFFERING_AND_PLAYABLE.
            bufferedFraction < 1.0 -> SessionPlayer.BUFFERING_STATE_BUFFERING_AND_PLAYABLE
            else -> SessionPlayer.BUFFERING_STATE_COMPLETE
        }
    }

    fun getPosition(): Double = synchronized(lock) {
        // Locked wrapper. getFilePosition and computeDuration read currentTrack without locking,
        // so they are called with lock held.
        getFilePosition()
    }

    fun getPositionBytes(): Long {
        val currentFile = currentTrack ?: return 0L
        if (currentFile.streamHandle == 0) return 0L

        // Byte position of the source inside the mixer, floored at 0; unlike getPosition, it takes
        // no lock.
        return BASSmix.BASS_Mixer_ChannelGetPosition(currentFile.streamHandle, BASS.BASS_POS_BYTE).coerceAtLeast(0)
    }

    fun getTrackSourceType(): FileUtil.SourceType = synchronized(lock) {
        // Unknown when no track is loaded.
        currentTrack?.fileType ?: FileUtil.SourceType.Unknown
    }

    fun getWaveformBuffer(): FloatBuffer {
        // 2048 bytes hold 512 float samples; the buffer stays zero-filled unless playing.
        val directBuffer = ByteBuffer.allocateDirect(2048)

        directBuffer.order(null)

        if (playbackState == PlaybackState.Playing) {
            BASSmix.BASS_Mixer_ChannelGetData(currentTrack?.streamHandle ?: 0, directBuffer, 2048)
        }

        return directBuffer.asFloatBuffer()
    }

    fun getSpectrum(): FloatBuffer {
        // The FFT512 request fills 256 floats, or 1024 bytes; the buffer stays zero-filled while
        // not playing.
        val directBuffer = ByteBuffer.allocateDirect(1024)

        directBuffer.order(null)

        if (playbackState == PlaybackState.Playing) {
            BASSmix.BASS_Mixer_ChannelGetData(currentTrack?.streamHandle ?: 0, directBuffer, BASS.BASS_DATA_FFT512)
        }

        return directBuffer.asFloatBuffer()
    }
    // endregion

    // region Speed Effects

    fun getBufferedFraction(): Double = synchronized(lock) { getTrackBufferedFraction() }

    fun getTrackBufferedFraction(): Double {
        // No track counts as fully buffered.
        val currentTrack = currentTrack ?: return 1.0

        return currentTrack.bufferedFraction
    }

    // endregion

    // region Duration Helpers

    fun getFilePosition(): Double {
        val currentFile = currentTrack ?: return 0.0
        if (currentFile.streamHandle == 0) return 0.0

        // Read through BASSmix and floored at 0, then converted to seconds minus audioStartOffset:
        // 12.0 s into a stream starting at 2.0 s reports 10.0 s.
        val byteOffset = BASSmix.BASS_Mixer_ChannelGetPosition(currentFile.streamHandle, BASS.BASS_POS_BYTE).coerceAtLeast(0)

        return when {
            byteOffset >= 0 -> BASS.BASS_ChannelBytes2Seconds(currentFile.streamHandle, byteOffset).coerceAtLeast(0.0) - currentFile.audioStartOffset
            else -> 0.0
        }
    }

    fun getDuration(): Double = synchronized(lock) { computeDuration() }

    fun computeDuration(): Double {
        val currentFile = currentTrack ?: return 0.0
        if (currentFile.streamHandle == 0) return 0.0

        return when {
            // With an end offset, the length is end minus start: 180 and 30 give 150 s. Otherwise
            // it is the stream length minus the start offset, floored at 0, and 0 when the length
            // is unknown.
            currentFile.audioEndOffset > 0.0 -> currentFile.audioEndOffset - currentFile.audioStartOffset
            else -> {
                val byteLength = BASS.BASS_ChannelGetLength(currentFile.streamHandle, BASS.BASS_POS_BYTE)
                val realSeconds = if (byteLength > 0) BASS.BASS_ChannelBytes2Seconds(currentFile.streamHandle, byteLength) else 0.0

                (realSeconds - currentFile.audioStartOffset).coerceAtLeast(0.0)
            }
        }
    }

    // endregion

    // region Stream State

    fun isStreamActive(): Boolean = BASS.BASS_ChannelIsActive(streamHandle) == BASS.BASS_ACTIVE_PLAYING

    // endregion

    // region Media Session

    fun connectMediaSession(context: Context) {
        // Builds the controller once; later calls do nothing until release closes it.
        if (mediaController != null) return

        mediaController = MediaController
            .Builder(context)
            .setSessionToken(SessionToken(context, ComponentName(context, AudioMediaLibraryService::class.java)))
            .build()
    }

    // endregion

    // region Sleep Timer

    fun startSleepTimer(minutes: Int) {
        // Any running sleep timer is cancelled first, so only one counts down.
        cancelSleepTimer(false)

        sleepTimerTotal = minutes
        sleepTimerRemaining = minutes

        progressTimer = Timer()
        // The first tick comes after a full minute, then one each minute: 30 minutes gives 30
        // ticks and a pause at the last.
        progressTimer!!.scheduleAtFixedRate(object : TimerTask() {
            override fun run() {
                mainHandler.post { tickSleepTimer() }
            }
        }, 60000L, 60000L)

        postNotifySleepTimer()
    }

    fun cancelSleepTimer(skipFade: Boolean) {
        // Does nothing when no sleep timer runs.
        progressTimer?.run {
            cancel()

            progressTimer = null
            sleepTimerTotal = 0
            sleepTimerRemaining = 0

            postNotifyLoading(skipFade)
        }
    }

    // endregion

    // region A-B Repeat

    fun toggleAbRepeat(): List<Double?>? {
        // Three-step toggle: the first call marks A at the current position, a call at or after A
        // marks B and jumps back to A, and a call with both set clears them. With only A set, a
        // call before A moves A to the current position.
        var shouldSeek = false

        synchronized(lock) {
            val currentFile = currentTrack ?: return null
            if (currentFile.streamHandle == 0) return null

            val abStartBack = abStart
            val abStartBytesBack = abStartBytes
            val abEndBytesBack = abEndBytes
            val filePosition = getFilePosition()
            val positionBytes = getPositionBytes()

            if (abStartBytesBack != null && abEndBytesBack != null) {
                abStart = null; abStartBytes = null
                abEnd = null; abEndBytes = null

                AudioSyncUtil.removeIdentifiedSyncs("abRepeat", currentFile.streamHandle)
            } else if (abStartBytesBack != null && positionBytes >= abStartBytesBack) {
                if (abStartBack != null && abEndBytesBack == null) {
                    // B lies at least 0.5 s after A and no later than the stream's end: A at 10.0
                    // s and a toggle at 10.2 s give B at 10.5 s.
                    abEnd = filePosition.coerceAtLeast(abStartBack + 0.5)
                    abEndBytes = (positionBytes.coerceAtLeast(abStartBytesBack + BASS.BASS_ChannelSeconds2Bytes(currentFile.streamHandle, 0.5))).coerceAtMost(BASS.BASS_ChannelGetLength(currentFile.streamHandle, BASS.BASS_POS_BYTE))

                    shouldSeek = true
                }
            } else {
                abStart = filePosition; abStartBytes = positionBytes
                abEnd = null; abEndBytes = null
            }
        }

        // The seek runs outside lock; seekToAbStart also installs the B sync.
        if (shouldSeek) seekToAbStart()

        postNotifyAbRepeat()

        // Returns A and B after the change, or null when no track is loaded.
        return listOf(abStart, abEnd)
    }

    fun seekToAbStart() {
        val startBytes = abStartBytes ?: return

        // Jumps to A through the mixer and re-arms the B sync, so the loop repeats each time B is
        // reached.
        seekBytes(false, PlaybackAction.ABRepeat, startBytes)
        applyAbRepeat()
    }

    fun applyAbRepeat() {
        synchronized(lock) {
            val currentFile = currentTrack ?: return
            if (currentFile.streamHandle == 0) return

            // Any old B sync is removed first, so at most one exists; with no B set, only the
            // removal happens.
            AudioSyncUtil.removeIdentifiedSyncs("abRepeat", currentFile.streamHandle)

            val endBytes = abEndBytes ?: return
            AudioSyncUtil.addSync(true, "abRepeat", currentFile.streamHandle, BASS.BASS_SYNC_POS, endBytes, abRepeatSync, 0)
        }
    }

    // endregion

    // region Sync Callbacks

    private fun onFreeStreamSync(handle: Int, channel: Int, data: Int, user: Any?) {
        BASS.BASS_StreamFree(channel)
    }

    private fun onFadeOutEndSync(handle: Int, channel: Int, data: Int, user: Any?) {
        // user is the AudioFile that detachTrack passed when it faded that file out.
        val file = user as AudioFile? ?: return

        // The release runs 100 ms after the envelope reaches silence.
        file.scheduleRelease(100)
    }

    private fun onAbRepeatSync(handle: Int, channel: Int, data: Int, user: Any?) = seekToAbStart()

    private fun onMetaChangeSync(handle: Int, channel: Int, data: Int, user: Any?) {
        synchronized(lock) {
            val currentFile = currentTrack
            // Syncs from a stream that is no longer current are ignored.
            if (currentFile == null || currentFile.streamHandle != channel) return

            // Cached tags are dropped so that the next read picks up the new stream metadata;
            // listeners are told after the lock is released.
            currentFile.resetCache()
        }

        notifyTrackChanged()
    }

    private fun onMixerPauseSync(handle: Int, channel: Int, data: Int, user: Any?) {
        // A missing payload or flag counts as a stop. Stop payloads stop the mixer, clear the
        // track and rewind, and pause payloads only pause the mixer.
        val payload = user as HashMap<*, *>?

        if (((payload ?: HashMap<Any, Any>())["isStop"] as Boolean?) ?: true) {
            BASS.BASS_ChannelStop(streamHandle)
            clearCurrent(true)

            seekSeconds(false, PlaybackAction.Stop, 0.0)
        } else {
            BASS.BASS_ChannelPause(streamHandle)
        }
    }

    private fun onStreamEnd(handle: Int, channel: Int, data: Int, user: Any?) {
        // Scanning suppresses end handling entirely.
        if (ignoringStreamEnd) return

        // The streamEnd sync is removed before any action so it cannot fire twice; armStreamEnd
        // sets a new one when needed.
        AudioSyncUtil.removeIdentifiedSyncs("streamEnd", channel)

        synchronized(lock) {
            val currentFile = currentTrack ?: return
            // End syncs from a stream that has since been replaced, such as one fading out, are
            // ignored.
            if (currentFile.streamHandle != channel) return
        }

        onStreamEnded()
    }

    // endregion

    // region Effects

    fun updateGainScale() {
        // Scale = defaultVolume × 10^(−effectGainDb × share / 20). For example, with effectGainDb
        // 6 dB: High gives ×0.501, Medium ×0.596, Low ×0.708; any other level leaves only
        // defaultVolume.
        var scale = 1.0 * settings.defaultVolume

        // Lower the output by a share of the effect gain to avoid clipping
        when (settings.clippingPreventionLevel) {
            GainLevel.Low -> scale *= 10.0.pow((0.0 - effectGainDb * 0.5) / 20.0)
            GainLevel.Medium -> scale *= 10.0.pow((0.0 - effectGainDb * 0.75) / 20.0)
            GainLevel.High -> scale *= 10.0.pow((0.0 - effectGainDb * 1.0) / 20.0)
            else -> {}
        }

        // Stored as a float for the DSP; exactly 1.0 makes applyVolume skip each block.
        volumeScale = scale.toFloat()
    }

    fun setCrossfeedEnabled(enabled: Boolean) {
        if (enabled) {
            // Enabling twice or disabling when off does nothing, so at most one crossfeed DSP is
            // installed.
            if (dspHandle != 0) return

            // Priority 100 is below the volume DSP's 10000, and BASS runs higher-priority DSPs
            // first, so crossfeed processes samples that are already scaled.
            dspHandle = BASS.BASS_ChannelSetDSP(streamHandle, crossfeedDsp, 0, 100)
        } else {
            val currentDsp = dspHandle
            if (currentDsp == 0) return

            BASS.BASS_ChannelRemoveDSP(streamHandle, currentDsp)
            dspHandle = 0
        }
    }

    fun applyCrossfeed(handle: Int, channel: Int, buffer: ByteBuffer, length: Int, user: Any?) {
        buffer.order(ByteOrder.LITTLE_ENDIAN)

        // length is in bytes: 4096 bytes are 1024 float or 2048 short samples.
        if (useFloat) {
            effects.crossfeed.processFloat(buffer.asFloatBuffer(), length / 4)
        } else {
            effects.crossfeed.processShort(buffer.asShortBuffer(), length / 2)
        }
    }

    fun applyPitch() {
        synchronized(lock) {
            val currentFile = currentTrack ?: return

            if (currentFile.streamHandle == 0) return

            // Pitch goes to the current file's stream, not the mixer; nothing happens without a
            // loaded stream.
            BASS.BASS_ChannelSetAttribute(currentFile.streamHandle, 65537, settings.pitch.toFloat())
        }
    }

    fun applyPan() { BASS.BASS_ChannelSetAttribute(streamHandle, BASS.BASS_ATTRIB_PAN, settings.balance.toFloat()) }

    fun applySpeed() {
        synchronized(lock) {
            val currentFile = currentTrack ?: return
            if (currentFile.streamHandle == 0) return

            // Speed is passed as a percent change: 1.25 gives 25, 0.8 gives −20 and 1.0 gives 0.
            BASS.BASS_ChannelSetAttribute(currentFile.streamHandle, 65536, ((settings.speed - 1.0) * 100).toFloat())
        }
    }

    fun applyReplayGain() {
        synchronized(lock) {
            val currentFile = currentTrack ?: return

            // The file applies the chosen prioritize mode itself.
            currentFile.applyReplayGainMode(settings.replayGainMode)
        }
    }

    // endregion

    // region Volume Handling

    fun applyVolume(handle: Int, channel: Int, buffer: ByteBuffer, length: Int, user: Any?) {
        // A unity scale returns at once without touching the samples.
        if (volumeScale == 1.0f) return

        buffer.order(ByteOrder.LITTLE_ENDIAN)

        if (useFloat) {
            val floatBuffer = buffer.asFloatBuffer()
            // length is in bytes, so a 4096-byte block gives 1024 floats.
            val returnValue = FloatArray(length / 4)

            floatBuffer.get(returnValue)

            for (i in returnValue.indices) returnValue[i] = returnValue[i] * volumeScale

            // get advanced the view's position, so it is rewound before writing back into the same
            // memory.
            floatBuffer.rewind()
            floatBuffer.put(returnValue)
        } else {
            val shortBuffer = buffer.asShortBuffer()
            val returnValue = ShortArray(length / 2)

            shortBuffer.get(returnValue)

            // 16-bit samples are scaled and truncated toward zero: 1000 × 0.501 gives 501.
            for (i in returnValue.indices) returnValue[i] = (returnValue[i] * volumeScale).toInt().toShort()

            shortBuffer.rewind()
            shortBuffer.put(returnValue)
        }
    }

    // endregion

    // region Stream Tail

    fun armStreamEnd() {
        // Any pending error skip is dropped whenever the end sync is re-armed.
        autoNextTimer?.cancel()
        autoNextTimer = null

        synchronized(lock) {
            val currentFile = currentTrack ?: return
            if (currentFile.streamHandle == 0) return

            // True for any mode other than All and Off, and for Off at the playlist's end; false
            // for All and for Off before the end.
            val noAutoAdvance = settings.repeatType != RepeatMode.All && (settings.repeatType != RepeatMode.Off || playlist.isAtEnd())

            // The old end sync is removed so that only one exists per stream.
            AudioSyncUtil.removeIdentifiedSyncs("streamEnd", currentFile.streamHandle)

            when {
                currentFile.audioEndOffset > 0 -> {
                    // audioEndOffset is an absolute stream time, unlike seek targets, so the sync
                    // fires at that byte position rather than at the stream's real end.
                    val audioEndOffsetBytes = BASS.BASS_ChannelSeconds2Bytes(currentFile.streamHandle, currentFile.audioEndOffset)

                    AudioSyncUtil.addSync(noAutoAdvance, "streamEnd", currentFile.streamHandle, BASS.BASS_SYNC_POS, audioEndOffsetBytes, streamEndSync, 0)
                }
                else -> AudioSyncUtil.addSync(noAutoAdvance, "streamEnd", currentFile.streamHandle, BASS.BASS_SYNC_END, 0, streamEndSync, 0)
            }
        }
    }

    // endregion

    // region Listener Helpers

    fun attachStreamToMixer(streamHandle: Int, skipFade: Boolean) {
        // A fade-in of crossfadeMs ms happens only when the mixer already has another channel,
        // crossfade is on, and skipFade is false. Otherwise the stream starts at full volume.
        if (BASSmix.BASS_Mixer_StreamGetChannels(this.streamHandle, null, 0) > 0 && !skipFade && settings.crossfadeEnabled) {
            // Here streamHandle is the track's stream and this.streamHandle is the mixer; the
            // track starts silent and slides to full volume over crossfadeMs.
            BASS.BASS_ChannelSetAttribute(streamHandle, BASS.BASS_ATTRIB_VOL, 0f)
            BASS.BASS_ChannelSlideAttribute(streamHandle, BASS.BASS_ATTRIB_VOL, 1f, settings.crossfadeMs)
        } else {
            BASS.BASS_ChannelSetAttribute(streamHandle, BASS.BASS_ATTRIB_VOL, 1f)
        }

        // The track joins the mixer only after its volume is set, so it never starts at the wrong
        // level.
        BASSmix.BASS_Mixer_StreamAddChannel(this.streamHandle, streamHandle, 12591104)
    }

    fun release() {
        // Listeners are cleared first, so the notifications posted while freeEngine clears the
        // track reach nobody.
        listeners.clear()
        effects.removeListener(effectsListener)
        playlist.removeListener(playlistListener)

        mediaController?.let { it.close(); mediaController = null }

        // freeEngine resets initialized, so initialize can start the engine again.
        freeEngine()
    }

    fun refreshEffectChain() {
        // Applied on the mixer; the returned dB total drives clipping prevention.
        effectGainDb = effects.applyEffectChain(streamHandle)

        updateGainScale()
    }

    fun handleError(error: String) {
        postError(error)

        // pausingError pauses with a fade. Any other error while playing skips to the next item
        // after 5 s when autoSkipOnError, running on the timer's thread.
        if (error == ErrorMessages.pausingError && playbackState == PlaybackState.Playing) pause(false)

        if (error != ErrorMessages.pausingError && playbackState == PlaybackState.Playing) {
            if (settings.autoSkipOnError) {
                autoNextTimer?.cancel()

                autoNextTimer = Timer().apply { schedule(object : TimerTask() {
                    override fun run() {
                        autoNextTimer = null

                        playNext(true)
                    }
                }, 5000L) }
            }
        }
    }

    fun tickSleepTimer() {
        // Called once a minute on the main thread by the sleep timer.
        sleepTimerRemaining--

        if (sleepTimerRemaining <= 0) {
            // Cancelling first makes the notification below report the timer as inactive with 0
            // remaining.
            cancelSleepTimer(true)

            pause(false)
        }

        postNotifySleepTimer()
    }

    fun detachTrack(file: AudioFile, skipFade: Boolean) {
        // A stream that never opened has nothing to detach or release.
        if (file.streamHandle == 0) return

        // Syncs registered on the outgoing stream are removed before it leaves, so none of them
        // act for a track that is no longer current.
        AudioSyncUtil.removeStreamSyncs(file.streamHandle)

        // A-B points belong to the outgoing track and are cleared with it.
        abStart = null; abStartBytes = null
        abEnd = null; abEndBytes = null

        postNotifyAbRepeat()

        if (!skipFade && settings.crossfadeEnabled) {
            // Fade the outgoing track out through a mixer envelope and release it once done
            val nodes = arrayOf(BASSmix.BASS_MIXER_NODE())

            // crossfadeMs is in ms. For example, 2000 gives the byte position of 2.0 s of mixer
            // output, where the volume reaches 0.
            nodes[0].pos = BASS.BASS_ChannelSeconds2Bytes(streamHandle, settings.crossfadeMs / 1000.0)
            nodes[0].value = 0f

            // When the envelope finishes, onFadeOutEndSync releases the file after 100 ms.
            BASSmix.BASS_Mixer_ChannelSetSync(file.streamHandle, 66048, 0, fadeOutEndSync, file)
            BASSmix.BASS_Mixer_ChannelSetEnvelope(file.streamHandle, 2, nodes, 1)
        } else {
            // Without a crossfade, the stream leaves the mixer now and is released after 1000 ms.
            BASSmix.BASS_Mixer_ChannelRemove(file.streamHandle)

            file.scheduleRelease(1000)
        }
    }

    fun onStreamEnded() {
        // With only A set at the track's end, toggling sets B at the end position and jumps back
        // to A.
        if (abStart != null && abEnd == null) {
            toggleAbRepeat()

            return
        }

        if (abStart != null && abEnd != null) {
            // With both points set, the track end also loops back to A.
            seekToAbStart()

            return
        }

        // When at end of current track
        if (settings.repeatType == RepeatMode.One) {
            // RepeatOne rewinds and re-arms the end sync, so the same track plays again without
            // reloading.
            seekSeconds(false, PlaybackAction.RepeatOne, 0.0)
            armStreamEnd()

            return
        }

        if (settings.repeatType == RepeatMode.OneStop) {
            // Pauses at once, rewinds to 0 and re-arms the end sync, so the next play starts the
            // same track from its beginning.
            pause(true)
            seekSeconds(false, PlaybackAction.RepeatOneStop, 0.0)
            armStreamEnd()

            return
        }

        if (settings.repeatType == RepeatMode.Off && playlist.isAtEnd()) {
            // At the playlist's end with repeat off, the instant stop leaves the mixer stopped and
            // the state Stopped while playNext loads the following item.
            stop(true)
            playNext(true)
        } else {
            playNext(true)
        }
    }

    // endregion

    // region Bass Engine

    fun pausePlayback(skipFade: Boolean, notify: Boolean) {
        // pause passes notify false because it posts its own position update afterwards.
        AudioSyncUtil.removeStreamSyncs(streamHandle)

        if (!skipFade && settings.fadeEnabled) {
            val payload = hashMapOf<String, Any>("isStop" to false)

            // The mixerPause payload tells onMixerPauseSync to pause, not stop, when the slide
            // ends.
            AudioSyncUtil.addSync(false, "mixerPause", streamHandle, BASS.BASS_SYNC_SLIDE or BASS.BASS_SYNC_ONETIME, 0, pauseSync, payload)
            BASS.BASS_ChannelSlideAttribute(streamHandle, BASS.BASS_ATTRIB_VOL, 0f, settings.fadeMs)
        } else {
            BASS.BASS_ChannelSetAttribute(streamHandle, BASS.BASS_ATTRIB_VOL, 0f)
            BASS.BASS_ChannelPause(streamHandle)
        }

        if (notify) notifyPositionChanged(false, PlaybackAction.Unknown)
    }

    fun refreshIfCurrent(file: AudioFile) {
        val selectedFile: Boolean
        // Metadata listeners are notified only when file is the loaded track; other files are
        // ignored.
        synchronized(lock) { selectedFile = currentTrack == file }

        if (selectedFile) notifyTrackChanged()
    }

    fun duckVolume() {
        if (playbackState == PlaybackState.Playing) {
            if (streamHandle != 0) {
                // Drops the mixer to a quarter of mixerVolume over 250 ms, only while playing;
                // restoreVolume slides back up.
                BASS.BASS_ChannelSlideAttribute(streamHandle, BASS.BASS_ATTRIB_VOL, (mixerVolume * 0.25).toFloat(), 250)
            }
        }
    }

    fun restoreVolume() {
        // Undoes duckVolume by sliding back to mixerVolume over 250 ms; nothing happens unless
        // playing.
        if (playbackState == PlaybackState.Playing) {
            if (streamHandle != 0) {
                BASS.BASS_ChannelSlideAttribute(streamHandle, BASS.BASS_ATTRIB_VOL, mixerVolume.toFloat(), 250)
            }
        }
    }

    fun initBass(): Boolean {
        val driverFlag: Int

        // Returns at once when the engine is already running; restartOutput calls freeEngine first
        // so that the settings are read again.
        if (initialized) return true

        BASS.BASS_GetVersion()

        BASS.BASS_SetConfig(43, 2)
        // settings.bufferSize is applied only here, which is why a change to it triggers
        // restartOutput.
        BASS.BASS_SetConfig(0, settings.bufferSize)
        BASS.BASS_SetConfig(45, 262144)
        BASS.BASS_SetConfig(13, 1)
        BASS.BASS_SetConfig(27, 50)

        when (settings.outputMethod) {
            AudioDriver.AAudio -> {
                driverFlag = 0

                // Applied only on API level 27 and above.
                if (Build.VERSION.SDK_INT >= 27) BASS.BASS_SetConfig(67, 1)
            }

            AudioDriver.OpenSLES -> {
                driverFlag = 0

                BASS.BASS_SetConfig(67, 0)
            }

            else -> {
                driverFlag = 131072
            }
        }

        val androidActivity = MainApplication.context

        androidActivity?.applicationInfo

        // Loads the BASS add-ons by library name so that streams in their formats can be opened.
        BASS.BASS_PluginLoad("bass_mpc", 0)
        BASS.BASS_PluginLoad("bassalac", 0)
        BASS.BASS_PluginLoad("bassape", 0)
        BASS.BASS_PluginLoad("bassflac", 0)
        BASS.BASS_PluginLoad("basshls", 0)
        BASS.BASS_PluginLoad("bassmidi", 0)
        BASS.BASS_PluginLoad("bassopus", 0)
        BASS.BASS_PluginLoad("basswebm", 0)
        BASS.BASS_PluginLoad("basswv", 0)

        if (settings.title != null) BASS.BASS_SetConfigPtr(66563, settings.title)

        useFloat = BASS.BASS_GetConfig(54) != 0

        val sampleRates = arrayOf(192000, 176400, 96000, 48000, 44100, 32000, 22050)

        // Try the sample rates from highest down while the device rejects the format
        for (i in sampleRates.indices) {
            // Tries the rates from highest down: a device that rejects 192000 and 176400 with a
            // format error but accepts 96000 starts at 96000. Any other error ends initialization
            // with false.
            if (BASS.BASS_Init(-1, sampleRates[i], driverFlag)) break

            when (BASS.BASS_ErrorGetCode()) {
                BASS.BASS_ERROR_FORMAT -> continue
                else -> return false
            }
        }

        val info = BASS.BASS_INFO()

        // Fails when device info cannot be read; initialized stays false, so a later call tries
        // again.
        if (!BASS.BASS_GetInfo(info)) return false

        // The mixer is stereo at 44100 Hz whatever rate the device accepted, and the crossfeed is
        // set to the same rate.
        streamHandle = BASSmix.BASS_Mixer_StreamCreate(44100, 2, if (useFloat) 131328 else 131072)

        if (streamHandle == 0) return false

        // The volume DSP, at priority 10000, runs before crossfeed.
        BASS.BASS_ChannelSetDSP(streamHandle, volumeDsp, 0, 10000)

        effects.crossfeed.setSampleRate(44100)

        // Reinstalls crossfeed on the new mixer; freeEngine zeroed dspHandle, so this call is not
        // skipped.
        setCrossfeedEnabled(settings.bs2bEnabled)
        refreshEffectChain()

        updateGainScale()
        applyPan()

        // Set only after every step has succeeded.
        initialized = true

        return true
    }

    fun freeEngine(): Boolean {
        // Nothing to free when the engine has not started.
        if (!initialized) return true

        // All syncs are removed before the track is cleared without a fade, and BASS_Free then
        // ends the device and its streams.
        AudioSyncUtil.clearSyncs()
        clearCurrent(true)

        dspHandle = 0

        BASS.BASS_Free()
        initialized = false

        return true
    }

    // endregion

    // region Listener Queue

    fun postError(error: String) {
        // Delivered later on the main thread, in posting order.
        mainHandler.post { notifyError(error) }
    }

    fun postNotifyIdle() {
        mainHandler.post { notifyIdle() }
    }

    fun postNotifyStop() {
        mainHandler.post { notifyStop() }
    }

    fun postNotifyBuffering() {
        mainHandler.post { notifyBuffering() }
    }

    fun postNotifyReset() {
        mainHandler.post { notifyReset() }
    }

    fun postNotifyPlay() {
        mainHandler.post { notifyPlay() }
    }

    fun postNotifyPause() {
        mainHandler.post { notifyPause() }
    }

    fun postNotifyAbRepeat() {
        // The bounds are captured now, so listeners get the state at posting time even if it
        // changes before the post runs.
        val start = abStart
        val end = abEnd

        mainHandler.post { notifyAbRepeatChanged(start, end) }
    }

    fun postNotifySleepTimer() {
        // Captured now for the same reason; active means a sleep Timer exists.
        val isActive = progressTimer != null
        val total = sleepTimerTotal
        val remaining = sleepTimerRemaining

        mainHandler.post { notifySleepTimer(isActive, total, remaining) }
    }

    fun postNotifyLoading(loading: Boolean) {
        mainHandler.post { notifyLoading(loading) }
    }

    fun postNotifyPlaybackState() {
        // The state is captured before posting, while widgets are refreshed right away on the
        // calling thread.
        val state = playbackState

        mainHandler.post { notifyPlaybackState(state) }
        AudioWidgetProvider.WidgetUpdater.refreshWidgets()
    }

    // endregion

    // region Listener Dispatch

    fun notifyTrackChanged() {
        // Only the event is posted; listeners read the new metadata themselves.
        mainHandler.post { notifyMetadataChanged() }
        AudioWidgetProvider.WidgetUpdater.refreshWidgets()
    }

    fun notifyPositionChanged(fromUser: Boolean, actionSource: PlaybackAction) {
        // Position, duration and buffered fraction are read now, each under lock, and delivered as
        // one snapshot.
        val position = getPosition()
        val duration = getDuration()
        val bufferedFraction = getBufferedFraction()

        mainHandler.post { notifyPosition(fromUser, actionSource, position, duration, bufferedFraction) }
    }

    fun notifyError(error: String) {
        // Reached through postError, so it iterates the listener map on the main thread.
        listeners.values.forEach { it.onError(error) }
    }

    fun notifyPlaybackState(value: PlaybackState) {
        listeners.values.forEach { it.onPlaybackState(value) }
    }

    fun notifyMetadataChanged() {
        listeners.values.forEach { it.onMetadataChanged() }
    }

    fun notifyAbRepeatChanged(start: Double?, end: Double?) {
        listeners.values.forEach { it.onAbRepeatChanged(start, end) }
    }

    fun notifyPosition(fromUser: Boolean, actionSource: PlaybackAction, position: Double, duration: Double, bufferedFraction: Double) {
        listeners.values.forEach { it.onPosition(fromUser, actionSource, position, duration, bufferedFraction) }
    }

    fun notifyStop() {
        listeners.values.forEach { it.onStop() }
    }

    fun notifyPause() {
        listeners.values.forEach { it.onPause() }
    }

    fun notifyPlay() {
        listeners.values.forEach { it.onPlay() }
    }

    fun notifyReset() {
        listeners.values.forEach { it.onReset() }
    }

    fun notifyIdle() {
        listeners.values.forEach { it.onIdle() }
    }

    fun notifyBuffering() {
        listeners.values.forEach { it.onBuffering() }
    }

    fun notifyLoading(loading: Boolean) {
        listeners.values.forEach { it.onLoading(loading) }
    }

    fun notifySleepTimer(active: Boolean, total: Int, remaining: Int) {
        listeners.values.forEach { it.onSleepTimer(active, total, remaining) }
    }

    fun setIgnoringStreamEnd(value: Boolean) {
        // A plain flag, checked by onStreamEnd.
        ignoringStreamEnd = value
    }

    // endregion
}
