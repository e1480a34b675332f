/*
 * Holds the player's playback settings and turns each real change into an event for registered
 * listeners. Every mutable setting has a setter that stores the value and calls a post method only
 * when the stored value differs; speed and pitch are clamped first. Each post method reads the
 * current value and queues a runnable on the main-thread handler, which walks the listener list.
 * The silent flag is checked at the start of every post method, so values can be stored without
 * any event. Repeat and shuffle modes also have cycling helpers, and shuffle cycling is limited to
 * the list given through setAvailableShuffleTypes.
 */
package me.tortalor.capricciolib.audio

import android.os.Handler
import android.os.Looper
import java.util.concurrent.CopyOnWriteArrayList

class PlaybackController {
    var bs2bEnabled: Boolean = false
        set(value) {
            if (field != value) {
                field = value
                // Shares onBs2bChanged with bs2bProfile, so the event always carries both the
                // switch and the profile.
                postBs2bChanged()
            }
        }
    var title: String? = null
    // Whether the media session's current item, which the media notification shows, carries the
    // decoded album art (AudioSessionPlayer): the "showAlbumArtInNotificationBar" setting.
    val detailedMediaItems: Boolean get() = showAlbumArtInNotification

    /**
     * Bound to the main looper, so listeners run on the main thread whatever thread changed the
     * setting, and only after the current main-thread work returns.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * A copy-on-write list: each dispatch loop iterates a snapshot, so a listener may add or
     * remove listeners from inside a callback without disturbing the loop in progress.
     */
    private val callbacks = CopyOnWriteArrayList<PlaybackListener>()

    var repeatType = AudioSyncUtil.RepeatMode.Off
        set(value) {
            // Assigning the current value again posts nothing; the same equality guard is in every
            // setter below.
            if (field != value) {
                field = value
                postRepeatTypeChanged()
            }
        }

    var shuffleType = AudioSyncUtil.ShuffleMode.Off
        set(value) {
            if (field == value) {
                return
            }
            field = value
            postShuffleTypeChanged()
        }

    /**
     * Returns the stored, clamped pitch: 18.0 plus 5.0 gives 20.0.
     */
    fun adjustPitch(delta: Double): Double {
        // Goes through the pitch setter, so a listener is notified only if the clamped value
        // differs from the stored one.
        pitch += delta
        return pitch
    }

    fun cycleRepeatType() {
        // Cycles Off, All, One, OneStop, then back to Off; the final else also maps any other
        // value to Off.
        repeatType =
                if (repeatType == AudioSyncUtil.RepeatMode.Off)
                    AudioSyncUtil.RepeatMode.All
                else if (repeatType == AudioSyncUtil.RepeatMode.All)
                    AudioSyncUtil.RepeatMode.One
                else if (repeatType == AudioSyncUtil.RepeatMode.One)
                    AudioSyncUtil.RepeatMode.OneStop
                else
                    AudioSyncUtil.RepeatMode.Off
    }

    /**
     * Ordered list that defines the shuffle cycle; it starts empty, so cycling does nothing until
     * setAvailableShuffleTypes is called.
     */
    private val availableShuffleTypes: MutableList<AudioSyncUtil.ShuffleMode> = mutableListOf()

    fun setAvailableShuffleTypes(newAvailableShuffleTypes: List<AudioSyncUtil.ShuffleMode>) {
        // The list is replaced before the checks below, so they test the new set.
        availableShuffleTypes.apply {
            clear()
            addAll(newAvailableShuffleTypes)
        }
        // Off is kept as it is; an active mode is reset to Off when the new list is empty, or to
        // the first entry when it is no longer offered. Example: mode B with new list [C, D]
        // becomes C and posts one event.
        if (shuffleType != AudioSyncUtil.ShuffleMode.Off) {
            if (availableShuffleTypes.size <= 0) {
                shuffleType = AudioSyncUtil.ShuffleMode.Off
            } else if (!availableShuffleTypes.contains(shuffleType)) {
                shuffleType = availableShuffleTypes[0]
            }
        }
    }

    fun cycleShuffleType() {
        // With no modes offered the current mode is left unchanged, even if it is not Off.
        if (availableShuffleTypes.size <= 0) {
            return
        }
        shuffleType = if (shuffleType == AudioSyncUtil.ShuffleMode.Off) {
            availableShuffleTypes[0]
        } else {
            // indexOf gives -1 for a mode missing from the list, so i becomes 0 and the cycle
            // restarts at the first entry. With [A, B]: Off goes to A, A to B, and B runs past the
            // end to Off.
            val i = availableShuffleTypes.indexOf(shuffleType) + 1
            if (i >= availableShuffleTypes.size) {
                AudioSyncUtil.ShuffleMode.Off
            } else {
                availableShuffleTypes[i]
            }
        }
    }

    fun adjustSpeed(delta: Double): Double {
        // Uses the speed setter's clamp: 1.9 plus 0.5 is stored and returned as 2.0, and a further
        // increase returns 2.0 without posting.
        speed += delta
        return speed
    }

    var speed = 1.0
        set(value) {
            var s = value
            // Clamped to 0.1..2.0 before the comparison, so 0.05 is stored as 0.1, and an input
            // that equals the stored value after clamping posts nothing.
            if (s > 2.0) s = 2.0
            if (s < 0.1) s = 0.1
            if (field != s) {
                field = s
                postSpeedChanged()
            }
        }

    var defaultVolume = 1.0
        set(value) {
            if (field != value) {
                field = value
                postDefaultVolumeChanged()
            }
        }

    var clippingPreventionLevel = AudioSyncUtil.GainLevel.None
        set(value) {
            if (field != value) {
                field = value
                postClippingChanged()
            }
        }

    var replayGainMode = AudioSyncUtil.PrioritizeMode.None
        set(value) {
            if (field != value) {
                field = value
                postReplayGainModeChanged()
            }
        }

    var bufferSize = 500
        set(value) {
            if (field != value) {
                field = value
                postBufferSizeChanged()
            }
        }

    var autoSkipOnError = true
        set(value) {
            if (field != value) {
                field = value
                postAutoSkipOnErrorChanged()
            }
        }

    var showAlbumArtInNotification = true
        set(value) {
            if (field != value) {
                field = value
                postShowAlbumArtInNotificationChanged()
            }
        }

    var outputMethod = AudioSyncUtil.AudioDriver.Auto
        set(value) {
            if (field != value) {
                field = value
                postOutputMethodChanged()
            }
        }

    /**
     * Unlike speed and pitch, balance is stored and posted without any range check.
     */
    var balance = 0.0
        set(value) {
            if (field != value) {
                field = value
                postBalanceChanged()
            }
        }

    var fadeEnabled = true
        set(value) {
            if (field != value) {
                field = value
                postFadeChanged()
            }
        }

    var fadeMs = 300
        set(value) {
            if (field != value) {
                field = value
                postFadeChanged()
            }
        }

    var crossfadeEnabled = true
        set(value) {
            if (field != value) {
                field = value
                postCrossfadeChanged()
            }
        }

    var crossfadeMs = 600
        set(value) {
            if (field != value) {
                field = value
                postCrossfadeChanged()
            }
        }

    /**
     * Posts onBs2bChanged together with the current bs2bEnabled flag.
     */
    var bs2bProfile = "default"
        set(value) {
            if (field != value) {
                field = value
                postBs2bChanged()
            }
        }

    var pitch = 0.0
        set(value) {
            var g = value
            // Clamped to -20.0..20.0 before comparing, so -25.0 is stored as -20.0.
            if (g > 20.0) g = 20.0
            if (g < -20.0) g = -20.0
            if (field != g) {
                field = g
                postPitchChanged()
            }
        }

    // While set, changes are stored but no listener is notified.
    private var silent = false

    /**
     * Every method except onRepeatTypeChanged and onShuffleTypeChanged has an empty default body,
     * so implementers must supply only those two.
     */
    interface PlaybackListener {
        fun onAutoSkipOnErrorChanged(enabled: Boolean) {}
        fun onBs2bChanged(enabled: Boolean, profile: String) {}
        fun onBufferSizeChanged(ms: Int) {}
        fun onClippingPreventionLevelChanged(level: AudioSyncUtil.GainLevel) {}
        fun onPitchChanged(pitch: Double) {}
        fun onCrossfadeChanged(crossfadeMs: Int) {}
        fun onDefaultVolumeChanged(volume: Double) {}
        fun onOutputMethodChanged(method: AudioSyncUtil.AudioDriver) {}
        fun onBalanceChanged(balance: Double) {}
        fun onFadeChanged(fadeMs: Int) {}
        fun onSpeedChanged(speed: Double) {}
        fun onShowAlbumArtInNotificationChanged(enabled: Boolean) {}
        fun onRepeatTypeChanged(type: AudioSyncUtil.RepeatMode)
        fun onShuffleTypeChanged(type: AudioSyncUtil.ShuffleMode)
        fun onReplayGainModeChanged(mode: AudioSyncUtil.PrioritizeMode) {}
    }

    fun addCallback(callback: PlaybackListener) {
        callbacks.add(callback)
    }

    fun removeCallback(callback: PlaybackListener) {
        callbacks.remove(callback)
    }

    companion object {

    }

    /**
     * Only gates posting: changes made while silent are stored but never posted later, so
     * listeners must read the properties again to catch up after it is cleared.
     */
    fun setSilent(b: Boolean) {
        silent = b
    }

    fun effectiveCrossfade(): Int {
        // crossfadeMs is kept while disabled: with crossfadeEnabled false and crossfadeMs 600 this
        // returns 0, and enabling it again returns 600.
        return if (crossfadeEnabled) crossfadeMs else 0
    }

    fun effectiveFade(): Int {
        return if (fadeEnabled) fadeMs else 0
    }

    fun postAutoSkipOnErrorChanged() {
        // Each post method checks silent first, then copies the value into a local before posting,
        // so the runnable delivers the value at the time of the change even if the property
        // changes again before the main thread runs it.
        if (silent) return
        val enabled = autoSkipOnError
        // The callback list is read when the runnable runs, so a listener added between the change
        // and that moment also receives it.
        handler.post { for (callback in callbacks) callback.onAutoSkipOnErrorChanged(enabled) }
    }

    fun postBs2bChanged() {
        if (silent) return
        val enabled = bs2bEnabled
        val interValue = bs2bProfile
        // Both values are read in the same call, so listeners get one consistent enabled-profile
        // pair whichever of the two properties changed.
        handler.post { for (callback in callbacks) callback.onBs2bChanged(enabled, interValue) }
    }

    fun postBufferSizeChanged() {
        if (silent) return
        val interValue = bufferSize
        handler.post { for (callback in callbacks) callback.onBufferSizeChanged(interValue) }
    }

    fun postClippingChanged() {
        if (silent) return
        val interValue = clippingPreventionLevel
        handler.post { for (callback in callbacks) callback.onClippingPreventionLevelChanged(interValue) }
    }

    fun postCrossfadeChanged() {
        if (silent) return
        // Listeners get 0 while crossfade is disabled. Toggling it and changing the time both arrive
        // through this one callback.
        val interValue = effectiveCrossfade()
        handler.post { for (callback in callbacks) callback.onCrossfadeChanged(interValue) }
    }

    fun postDefaultVolumeChanged() {
        if (silent) return
        val interValue = defaultVolume
        handler.post { for (callback in callbacks) callback.onDefaultVolumeChanged(interValue) }
    }

    fun postOutputMethodChanged() {
        if (silent) return
        val interValue = outputMethod
        handler.post { for (callback in callbacks) callback.onOutputMethodChanged(interValue) }
    }

    fun postBalanceChanged() {
        if (silent) return
        val interValue = balance
        handler.post { for (callback in callbacks) callback.onBalanceChanged(interValue) }
    }

    fun postFadeChanged() {
        if (silent) return
        // Reports 0 while fading is disabled, for both enabledness and length changes.
        val interValue = effectiveFade()
        handler.post { for (callback in callbacks) callback.onFadeChanged(interValue) }
    }

    fun postPitchChanged() {
        if (silent) return
        // The setter has already clamped pitch, so listeners never see a value outside
        // -20.0..20.0.
        val interValue = pitch
        handler.post { for (callback in callbacks) callback.onPitchChanged(interValue) }
    }

    fun postSpeedChanged() {
        if (silent) return
        val interValue = speed
        handler.post { for (callback in callbacks) callback.onSpeedChanged(interValue) }
    }

    fun postRepeatTypeChanged() {
        if (silent) return
        // The local shadows the property so the lambda captures the value now, not the property's
        // value when it runs.
        val repeatType = repeatType
        handler.post { for (callback in callbacks) callback.onRepeatTypeChanged(repeatType) }
    }

    fun postReplayGainModeChanged() {
        if (silent) return
        val replaygainType = replayGainMode
        handler.post { for (callback in callbacks) callback.onReplayGainModeChanged(replaygainType) }
    }

    fun postShowAlbumArtInNotificationChanged() {
        if (silent) return
        val interValue = showAlbumArtInNotification
        handler.post { for (callback in callbacks) callback.onShowAlbumArtInNotificationChanged(interValue) }
    }

    fun postShuffleTypeChanged() {
        if (silent) return
        val interValue = shuffleType
        // Also fires when setAvailableShuffleTypes forces a new mode, not only from
        // cycleShuffleType or direct assignment.
        handler.post { for (callback in callbacks) callback.onShuffleTypeChanged(interValue) }
    }
}
