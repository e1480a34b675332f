/*
 * Attaches BASS sync callbacks to plain or mixer channels and records each handle in a shared
 * list, so that they can later be removed by channel, or by identifier and channel together. It
 * also maps file extensions to format values and defines the driver, effect, playback and mode
 * enums, each keyed by a label or an integer code. Each addSync call appends one record. The two
 * remove methods scan that list, call the matching BASS or BASSmix removal and drop the entries
 * they handle. clearSyncs only empties the list and does not detach anything from the channels.
 */
package me.tortalor.capricciolib.audio

import com.un4seen.bass.BASS
import com.un4seen.bass.BASSmix
import file.FileUtil
import java.util.Locale

object AudioSyncUtil {
    const val TAG = "AudioUtil"

    /**
     * Each record maps "sync" to the handle returned by the set-sync call, "type" to "mixer" or
     * "basic", "identifier" to the caller's tag and "stream" to the channel; the remove methods
     * read these keys back and cast them.
     */
    val streamSyncs: ArrayList<HashMap<String, Any>> = ArrayList()

    /**
     * isMixer selects BASSmix's set-sync call over the plain BASS one, and that choice is stored
     * as "type" so removal later uses the matching API. The record is appended whatever handle
     * comes back, including 0.
     */
    fun addSync(
        isMixer: Boolean,
        identifier: String,
        channel: Int,
        type: Int,
        param: Long,
        callback: BASS.SYNCPROC,
        user: Any?
    ) {
        val sync = if (isMixer) {
            BASSmix.BASS_Mixer_ChannelSetSync(channel, type, param, callback, user)
        } else {
            BASS.BASS_ChannelSetSync(channel, type, param, callback, user)
        }
        streamSyncs.add(
            hashMapOf(
                "sync" to sync,
                "type" to if (isMixer) "mixer" else "basic",
                "identifier" to identifier,
                "stream" to channel
            )
        )
    }

    /**
     * Only forgets the records; syncs already set on channels stay attached, and the remove
     * methods can no longer find them.
     */
    fun clearSyncs() {
        streamSyncs.clear()
    }

    /**
     * The extension is lowercased with Locale.ROOT, so "Song.MP3" gives MP3 under any device
     * locale. Any extension not listed, such as "aac", gives Unknown.
     */
    fun detectFormat(filepath: String): AudioFormat {
        return when (FileUtil.getExtension(filepath).lowercase(Locale.ROOT)) {
            "aiff" -> AudioFormat.AIFF
            "ape" -> AudioFormat.APE
            "caf" -> AudioFormat.CAF
            "flac" -> AudioFormat.FLAC
            "m4a" -> AudioFormat.M4A
            "alac" -> AudioFormat.ALAC
            "mid" -> AudioFormat.MIDI
            "mp1" -> AudioFormat.MP1
            "mp2" -> AudioFormat.MP2
            "mp3" -> AudioFormat.MP3
            "mpc" -> AudioFormat.MPC
            "ogg" -> AudioFormat.OGG
            "opus" -> AudioFormat.OPUS
            "wav" -> AudioFormat.WAV
            "wv" -> AudioFormat.WV
            else -> AudioFormat.Unknown
        }
    }

    /**
     * Example with records [A on 5, B on 5, C on 7] and channel 5: at i=0, A is removed and i
     * steps back, so B, now at index 0, is checked and removed too, and C stays. A record whose
     * cast throws is skipped and kept.
     */
    fun removeStreamSyncs(channel: Int) {
        var i = 0
        while (i < streamSyncs.size) {
            val value = streamSyncs[i]
            try {
                val stream = (value["stream"] as Int)
                if (channel == stream) {
                    // A missing handle falls back to 0 before it is passed to the removal call.
                    val handle = (value["sync"] as Int?) ?: 0
                    // A record whose type is neither "basic" nor "mixer" makes no BASS call but is
                    // still removed from the list.
                    when ((value["type"] as String?)) {
                        "basic" -> BASS.BASS_ChannelRemoveSync(
                            stream,
                            handle
                        )
                        "mixer" -> BASSmix.BASS_Mixer_ChannelRemoveSync(
                            stream,
                            handle
                        )
                    }
                    streamSyncs.removeAt(i)
                    // Stay on the same index after removal.
                    i--
                }
            } catch (e: Exception) {
            }
            i++
        }
    }

    /**
     * Removes only records where both the identifier and the channel match, so other syncs on the
     * same channel stay in place. A missing or non-String identifier throws, and that record is
     * skipped.
     */
    fun removeIdentifiedSyncs(identifier: String, stream: Int) {
        var i = 0
        while (i < streamSyncs.size) {
            val value = streamSyncs[i]
            try {
                val id = (value["identifier"] as String)
                val streamId = (value["stream"] as Int)
                if (identifier == id && stream == streamId) {
                    val handle = (value["sync"] as Int?) ?: 0
                    when ((value["type"] as String?)) {
                        "basic" -> BASS.BASS_ChannelRemoveSync(
                            stream,
                            handle
                        )
                        "mixer" -> BASSmix.BASS_Mixer_ChannelRemoveSync(
                            stream,
                            handle
                        )
                    }
                    streamSyncs.removeAt(i)
                    // Stay on the same index after removal.
                    i--
                }
            } catch (e: Exception) {
            }
            i++
        }
    }

    /**
     * fromLabel matches exact, case-sensitive labels and returns null for anything else.
     */
    enum class AudioDriver(val label: String) {
        Auto("auto"),
        AudioTrack("audiotrack"),
        OpenSLES("opensles"),
        AAudio("aaudio"),
        WASAPI("wasapi"),
        ASIO("asio");
        companion object {
            private val lookupMap: Map<String, AudioDriver> = values().associateBy { it.label }
            fun fromLabel(value: String): AudioDriver? { return lookupMap[value] }
        }
    }

    enum class AudioFormat(val code: Int) {
        Unknown(0),
        MP1(101),
        MP2(102),
        MP3(103),
        WAV(201),
        AIFF(301),
        OGG(401),
        M4A(501),
        CAF(502),
        FLAC(10001),
        WV(10101),
        MIDI(10201),
        OPUS(10301),
        MPC(10401),
        APE(10501),
        ALAC(10601),
        TTA(10701),
        IPOD(20001);
        companion object {
            private val lookupMap: Map<Int, AudioFormat> = values().associateBy { it.code }
        }
    }

    enum class EffectType(val code: Int) {
        None(0),
        Equalizer(1),
        Reverb(2),
        Echo(3),
        Chorus(4),
        Distortion(5),
        Flanger(6);
        companion object {
            private val lookupMap: Map<Int, EffectType> = values().associateBy { it.code }
            fun fromCode(value: Int): EffectType? { return lookupMap[value] }
        }
    }

    /**
     * None has an empty label, so fromLabel("") returns None rather than null.
     */
    enum class GainLevel(val label: String) {
        None(""),
        Low("low"),
        Medium("medium"),
        High("high");
        companion object {
            private val lookupMap: Map<String, GainLevel> = values().associateBy { it.label }
            fun fromLabel(value: String): GainLevel? { return lookupMap[value] }
        }
    }

    enum class PlaybackAction(val label: String) {
        Unknown(""),
        ABRepeat("abRepeat"),
        ContinuousSeekBackward("continuousSeekBackward"),
        ContinuousSeekForward("continuousSeekForward"),
        PlaybackPreparation("playbackPreparation"),
        RepeatOne("repeatOne"),
        RepeatOneStop("repeatOneStop"),
        SeekBackward1("seekBackward1"),
        SeekBackward2("seekBackward2"),
        SeekForward1("seekForward1"),
        SeekForward2("seekForward2"),
        SeekToPosition("seekToPosition"),
        Stop("stop"),
        UnderPlayPreviousThreshold("underPlayPreviousThreshold");
        companion object {
            private val lookupMap: Map<String, PlaybackAction> = values().associateBy { it.label }
            /**
             * Unlike the other lookups, this one never returns null: a null value, "" or an
             * unmatched label all give Unknown.
             */
            fun fromLabel(value: String?): PlaybackAction { return lookupMap[value] ?: Unknown }
        }
    }

    enum class PlaybackState(val code: Int) {
        Stopped(0),
        Paused(1),
        Playing(2);
        companion object {
            private val lookupMap: Map<Int, PlaybackState> = values().associateBy { it.code }
        }
    }

    enum class EffectSource(val label: String) {
        Preset("preset"),
        Custom("custom");
        companion object {
            private val lookupMap: Map<String, EffectSource> = values().associateBy { it.label }
            fun fromLabel(value: String): EffectSource? { return lookupMap[value] }
        }
    }

    enum class PrioritizeMode(val label: String) {
        /**
         * None has an empty label, so fromLabel("") returns None, and an unmatched label returns
         * null.
         */
        None(""),
        PrioritizeAlbum("album"),
        PrioritizeTrack("track");
        companion object {
            private val lookupMap: Map<String, PrioritizeMode> = values().associateBy { it.label }
            fun fromLabel(value: String): PrioritizeMode? { return lookupMap[value] }
        }
    }

    enum class RepeatMode(val code: Int) {
        Off(0),
        One(1),
        All(2),
        OneStop(3);
        companion object {
            private val lookupMap: Map<Int, RepeatMode> = values().associateBy { it.code }
            /**
             * Codes outside 0 to 3 return null.
             */
            fun fromCode(value: Int): RepeatMode? { return lookupMap[value] }
        }
    }

    enum class ShuffleMode(val code: Int) {
        Off(0),
        RandomlySelect(1),
        Reorder(2);
        companion object {
            private val lookupMap: Map<Int, ShuffleMode> = values().associateBy { it.code }
            /**
             * Codes outside 0 to 2 return null.
             */
            fun fromCode(value: Int): ShuffleMode? { return lookupMap[value] }
        }
    }
}
