/*
 * Drives the shared AudioPlayer through a StartSession that starts the app as a launcher would,
 * using test audio written into the app's files directory: WAV files with an ID3 chunk, and FLAC
 * files that hold only stream info and Vorbis comments. Each test fills the queue by sending the
 * file channel's play job as JSON. It then acts through media commands, notification button
 * intents, widget broadcasts, settings writes or direct player calls, and waits on the session for
 * the asynchronous result. The player and its settings outlive each test, so tearDown resets
 * repeat, shuffle and playback after every one.
 */
package me.tortalor.capricciolib.audio

import android.content.Intent
import app.errors.ErrorMessages
import com.un4seen.bass.BASS
import com.un4seen.bass.BassProbe
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import library.MediaStoreStandIn
import me.tortalor.capricciolib.audio.AudioSyncUtil.PlaybackAction
import me.tortalor.capricciolib.audio.AudioSyncUtil.PlaybackState
import me.tortalor.capricciolib.audio.AudioSyncUtil.RepeatMode
import me.tortalor.capricciolib.audio.AudioSyncUtil.ShuffleMode
import me.tortalor.capriccio.MainApplication
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import settings.SettingsManager
import start.StartSession

/**
 * The player's jobs from the program's start: the queue is filled by the file channel's play job
 * (as the browser's "play" does), driven by media controller commands and the widget and
 * notification buttons, and set up through the settings the app applies to it.
 */
@RunWith(RobolectricTestRunner::class)
class AudioPlayerTest {
    private val session = StartSession(print = false, settleMs = 100)
    /**
     * A getter, so session.application is looked up at each use rather than when the test object
     * is built.
     */
    private val dir get() = session.application.filesDir

    @Before
    fun setUp() {
        session.start()
        // Every test needs the activity's final initialization to have run before it touches the
        // player.
        session.run("call activity initializeFinal {}")
    }

    @After
    fun tearDown() {
        // Each step is wrapped so that a failure here cannot hide the test's own result. Repeat
        // and shuffle are reset because AudioPlayer.settings outlives the test, and the
        // auto-advance checks rely on both starting off.
        runCatching {
            AudioPlayer.settings.repeatType = RepeatMode.Off
            AudioPlayer.settings.shuffleType = ShuffleMode.Off
            AudioPlayer.stop(true)
            session.controller.pause().stop().destroy()
        }
    }

    /**
     * An ID3v2.3 frame: a 4-byte id, a 4-byte big-endian body size (ByteBuffer's default order),
     * two zero flag bytes, then the body.
     */
    private fun id3Frame(id: String, body: ByteArray) = id.toByteArray() + ByteBuffer.allocate(4).putInt(body.size).array() + byteArrayOf(0, 0) + body

    /** An 8 kHz mono 16-bit PCM WAV of silence with an "id3 " chunk holding TIT2, TPE1 and [extra] frames. */
    private fun writeWav(name: String, seconds: Double, title: String, artist: String, extra: ByteArray = ByteArray(0)): File {
        // A text frame puts the encoding byte 3 in front of the text's UTF-8 bytes.
        fun frame(id: String, text: String) = id3Frame(id, byteArrayOf(3) + text.toByteArray())
        val frames = frame("TIT2", title) + frame("TPE1", artist) + extra
        // The tag size goes into the ID3 header in its 7-bits-per-byte form, using only the two
        // lowest bytes, so the frames must stay under 16384 bytes; for example, 300 bytes are
        // written as 2 and 44.
        val id3 = "ID3".toByteArray() + byteArrayOf(3, 0, 0, 0, 0, (frames.size shr 7).toByte(), (frames.size and 0x7f).toByte()) + frames
        // RIFF chunks are padded to an even length, so one zero byte follows an odd-sized tag,
        // while the "id3 " size field below keeps the unpadded size.
        val id3Chunk = id3 + ByteArray(id3.size and 1)
        // 16-bit mono samples at 8000 per second: 2.0 s gives 32000 bytes of zeros.
        val data = (8000 * seconds).toInt() * 2
        val header = ByteBuffer.allocate(36).order(ByteOrder.LITTLE_ENDIAN)
        // The RIFF size counts everything after its own 8 bytes: the 28 header bytes that remain,
        // the 8-byte id3 chunk header, the padded tag, the 8-byte data header and the samples. The
        // fmt chunk is 16 bytes long and declares PCM, one channel, 8000 Hz, 16000 bytes per
        // second, 2-byte frames and 16 bits.
        header.put("RIFF".toByteArray()).putInt(28 + 8 + id3Chunk.size + 8 + data).put("WAVEfmt ".toByteArray())
            .putInt(16).putShort(1).putShort(1).putInt(8000).putInt(16000).putShort(2).putShort(16)
        val tail = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).put("id3 ".toByteArray()).putInt(id3.size).array()
        val dataHeader = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).put("data".toByteArray()).putInt(data).array()
        // The chunks come in the order fmt, id3, data, so a reader must step past the tag chunk to
        // reach the samples.
        return File(dir, name).also { it.writeBytes(header.array() + tail + id3Chunk + dataHeader + ByteArray(data)) }
    }

    /** A FLAC file as a tagger writes it: stream info (44.1 kHz stereo) and Vorbis comments, no frames. */
    private fun writeFlac(file: File, seconds: Int, vararg comments: String): File {
        // STREAMINFO packs, from the top, a 20-bit sample rate, channels minus one, bits per
        // sample minus one and a 36-bit total sample count. The values 1 and 15 give stereo
        // 16-bit, and 4 seconds give 176400 samples, so the duration comes from this block alone.
        val info = ByteBuffer.allocate(34).putShort(4096).putShort(4096).put(ByteArray(6))
            .putLong((44100L shl 44) or (1L shl 41) or (15L shl 36) or (44100L * seconds)).put(ByteArray(16))
        // A little-endian Vorbis comment block: a zero-length vendor string, the comment count,
        // then each comment as its length followed by its UTF-8 bytes. copyOf trims the buffer
        // down to what was written.
        val c = ByteBuffer.allocate(12 + comments.sumOf { 4 + it.toByteArray().size }).order(ByteOrder.LITTLE_ENDIAN)
        c.putInt(0).putInt(comments.size)
        comments.forEach { c.putInt(it.toByteArray().size).put(it.toByteArray()) }
        val body = c.array().copyOf(c.position())
        file.parentFile!!.mkdirs()
        // The block header's first byte sets the top bit (last metadata block) and type 4, and the
        // body length sits in the low 24 bits. The 34 written before STREAMINFO is that block's
        // length, with its first byte zero.
        file.writeBytes("fLaC".toByteArray() + ByteBuffer.allocate(4).putInt(34).array() + info.array() +
            ByteBuffer.allocate(4).putInt((0x84 shl 24) or body.size).array() + body)
        return file
    }

    /**
     * A local file item in the form the file channel's JSON list expects.
     */
    private fun local(file: File) = """{"source":"local","path":"${file.absolutePath}","name":"${file.name}","isDirectory":false}"""

    /** Replaces the queue through the file channel's play job; the first item is loaded, paused. */
    private fun playItems(vararg items: String, loaded: Boolean = true) {
        // isAppend false replaces the queue. The job runs asynchronously, so the wait checks the
        // queue size and, when loaded is true, a positive duration, which shows that the first
        // item's stream is open. The assertion fails after 3 s.
        session.run("""call file startPlayOrAppendDirectoryItemsJob {"list":[${items.joinToString(",")}],"isAppend":false}""")
        assertTrue(session.waitFor(3000) { AudioPlayer.playlist.getSize() == items.size && (!loaded || AudioPlayer.getDuration() > 0) })
    }

    /** A setting as the app stores it; its change reaches the player through the main thread. */
    private fun set(key: String, value: Any?) {
        SettingsManager.setValue("basic", key, value)
        session.settle()
    }
    /**
     * Title and artist are read from the notification data; !! makes a missing value fail the test
     * at once.
     */
    private fun data() = AudioPlayer.getNotificationData(true)!!
    /**
     * Waits up to 3 s until the queue is on index, its stream is loaded and its tags give title,
     * so a test cannot read the previous item's data during a skip.
     */
    private fun at(index: Int, title: String) = session.waitFor(3000) {
        AudioPlayer.playlist.currentIndex == index && AudioPlayer.getDuration() > 0 && data().title == title
    }
    /**
     * Sends the notification action intent to ButtonReceiver; for example, "Prev" becomes
     * app.notificationPrevButtonAction.
     */
    private fun button(name: String) = session.run("intent ButtonReceiver app.notification${name}ButtonAction")
    /**
     * Calls the widget receiver directly, with the action the provider exposes, as a tap on the
     * widget would deliver it.
     */
    private fun widget(action: String) = AudioWidgetProvider().onReceive(session.application,
        Intent(session.application, AudioWidgetProvider::class.java).setAction(action))

    @Test
    fun sampleSongMediaStoreAndLocalFilesPlayWithTheirTags() {
        // The first start queues the bundled sample song and loads it.
        assertTrue(session.waitFor(3000) { AudioPlayer.getDuration() > 0 })
        // The sample song is the only item in the queue, and its path points inside the app's
        // bundled assets.
        assertEquals("flutter_assets/assets/sounds/Samples/Fly_High.opus", AudioPlayer.playlist.getItemMaps().single().let {
            (it["fileInfo"] as Map<*, *>)["path"] })
        assertEquals(listOf("Fly High", "Capriccio", 3.0), listOf(data().title, data().artist, AudioPlayer.getDuration()))

        val root = File(dir, "media")
        val song = writeFlac(File(root, "Music/a.flac"), 4, "TITLE=Alpha", "ARTIST=Ann")
        // The media store item is addressed by the URI the store gives for the FLAC file, while
        // the WAV goes in as a plain path, so one queue covers both sources.
        val store = MediaStoreStandIn.install(root)
        val wav = writeWav("b.wav", 2.0, "Bravo", "Bob")
        playItems("""{"source":"mediastore","path":"${store.uriOf(song)}","name":"a.flac","isDirectory":false}""", local(wav))
        assertEquals(listOf("Alpha", "Ann"), listOf(data().title, data().artist))
        // 176400 samples at 44100 Hz in the FLAC stream info give 4.0 s; the queue stays paused
        // after loading.
        assertEquals(4.0, AudioPlayer.getDuration(), 0.01)
        assertEquals(PlaybackState.Paused, AudioPlayer.playbackState)

        session.run("media play")
        assertEquals(PlaybackState.Playing, AudioPlayer.playbackState)
        // The position must pass 0.2 s within 2 s, which shows that the stream is really
        // advancing.
        assertTrue(session.waitFor(2000) { AudioPlayer.getPosition() > 0.2 })
        session.run("media pause")
        assertEquals(PlaybackState.Paused, AudioPlayer.playbackState)
        // The stream goes inactive shortly after the pause, not at once, hence the wait.
        assertTrue(session.waitFor(1000) { !AudioPlayer.isStreamActive() })
        // Widget and notification both toggle: from paused, the widget starts playback and the
        // button pauses it again.
        widget(AudioWidgetProvider.getPlayPauseAction())
        assertEquals(PlaybackState.Playing, AudioPlayer.playbackState)
        button("PlayPause")
        assertEquals(PlaybackState.Paused, AudioPlayer.playbackState)

        session.run("media skipToNextPlaylistItem")
        assertTrue(at(1, "Bravo"))
        assertEquals("Bob", data().artist)
        // 32000 bytes of 16-bit samples at 8000 Hz give 2.0 s.
        assertEquals(2.0, AudioPlayer.getDuration(), 0.01)
        AudioPlayer.stop(true)
        assertEquals(PlaybackState.Stopped, AudioPlayer.playbackState)
    }

    @Test
    fun utf16DescriptorsOfCommentAndPictureAreSkippedWhole() {
        // Text with encoding byte 1 starts with the FF FE byte-order mark and is UTF-16LE, so each
        // terminator is two zero bytes.
        fun utf16(text: String) = byteArrayOf(-1, -2) + text.toByteArray(Charsets.UTF_16LE)
        val art = ByteArray(600) { it.toByte() }
        // COMM holds the encoding, the language, the short description "Note" with its two-byte
        // terminator, then the text that becomes the Description tag.
        val comm = id3Frame("COMM", byteArrayOf(1) + "eng".toByteArray() + utf16("Note") + byteArrayOf(0, 0) + utf16("Warm mix"))
        // APIC holds the encoding, a MIME type ended by one zero byte, picture type 3, a UTF-16
        // description with a two-byte terminator, then 600 bytes of picture. Both frames put
        // two-byte terminators right before more data, so the reader must skip each description
        // whole.
        val apic = id3Frame("APIC", byteArrayOf(1) + "image/png".toByteArray() + byteArrayOf(0, 3) + utf16("Front") + byteArrayOf(0, 0) + art)
        playItems(local(writeWav("c.wav", 1.0, "Tagged", "A", comm + apic)))
        val tags = AudioPlayer.getTagMap()
        assertEquals("Warm mix", tags[AudioTagKeys.TagKey.Description.value])
        // remaining() counts the picture bytes in the returned buffer; all 600 must be there.
        assertEquals(art.size, (tags[AudioTagKeys.TagKey.AlbumArt.value] as ByteBuffer).remaining())
    }

    @Test
    fun nextPreviousIndexAutoAdvanceRepeatAndShuffle() {
        // Half-second tracks keep the auto-advance waits short.
        val files = (0..2).map { writeWav("t$it.wav", 0.5, "T$it", "A") }
        playItems(*files.map(::local).toTypedArray())
        session.run("media skipToNextPlaylistItem")
        assertTrue(at(1, "T1"))
        session.run("media skipToPreviousPlaylistItem")
        assertTrue(at(0, "T0"))
        // skipToPlaylistItem takes a zero-based index.
        session.run("media skipToPlaylistItem [2]")
        assertTrue(at(2, "T2"))
        // Notification Prev, then widget Next and Prev, move one step each: 2, 1, 2, 1.
        button("Prev")
        assertTrue(at(1, "T1"))
        widget(AudioWidgetProvider.getNextAction())
        assertTrue(at(2, "T2"))
        widget(AudioWidgetProvider.getPrevAction())
        assertTrue(at(1, "T1"))

        // Repeat off: the end of a track moves on, the end of the last one stops.
        session.run("media play")
        // Playing from index 1 with repeat off reaches index 2 by itself, and the end of that last
        // track leaves the player Stopped.
        assertTrue(at(2, "T2"))
        assertTrue(session.waitFor(3000) { AudioPlayer.playbackState == PlaybackState.Stopped })

        // Repeat all: the end of the last track moves on to the first.
        AudioPlayer.settings.repeatType = RepeatMode.All
        session.run("media skipToPlaylistItem [2]")
        assertTrue(at(2, "T2"))
        session.run("media play")
        // The end of track 2 wraps round to index 0.
        assertTrue(at(0, "T0"))

        // Repeat one: the end of the track starts it again.
        val actions = mutableListOf<PlaybackAction>()
        // The listener records the action source of each position report; a restart by repeat-one
        // reports RepeatOne.
        AudioPlayer.addListener("test", object : AudioPlayer.PlayerListener {
            override fun onPosition(fromUser: Boolean, actionSource: PlaybackAction, position: Double, duration: Double, bufferedFraction: Double) {
                actions.add(actionSource)
            }
        })
        AudioPlayer.settings.repeatType = RepeatMode.One
        assertTrue(session.waitFor(3000) { PlaybackAction.RepeatOne in actions })
        AudioPlayer.removeListener("test")
        // Repeat-one keeps the queue on the track that was playing.
        assertEquals(0, AudioPlayer.playlist.currentIndex)

        // Shuffle: "next" plays every other track once before any repeats.
        // Paused first, so that a track end still on its way can't move the queue after "first" is read.
        AudioPlayer.pause(true)
        assertTrue(session.waitFor(3000) { AudioPlayer.playbackState == PlaybackState.Paused })
        // The extra 500 ms lets any pending track-end event land before the settings change.
        session.settle(500)
        AudioPlayer.settings.repeatType = RepeatMode.All
        AudioPlayer.settings.shuffleType = ShuffleMode.Reorder
        // The playlist hears of the change on the main looper, and drops its old order then.
        session.settle()
        val first = AudioPlayer.playlist.currentIndex
        val order = (0..1).map { session.run("media skipToNextPlaylistItem"); AudioPlayer.playlist.currentIndex }
        // Two skips in a three-track reordered queue must visit the other two tracks in either
        // order; for example, first = 1 gives {0, 2}.
        assertEquals(setOf(0, 1, 2) - first, order.toSet())
    }

    @Test
    fun seekToATimeRelativeByBytesAndContinuously() {
        playItems(local(writeWav("long.wav", 30.0, "Long", "A")))
        // seekTo takes milliseconds: 5000 ms is 5.0 s.
        session.run("media seekTo [5000]")
        assertEquals(5.0, AudioPlayer.getPosition(), 0.1)
        // Relative seconds add to the current position: 5 + 2 = 7.
        AudioPlayer.seekRelativeSeconds(true, PlaybackAction.SeekForward1, 2.0)
        assertEquals(7.0, AudioPlayer.getPosition(), 0.1)
        // Here 0.5 is taken as a fraction of the 30 s duration, giving 15 s.
        AudioPlayer.seekRelative(true, PlaybackAction.SeekToPosition, 0.5)
        assertEquals(15.0, AudioPlayer.getPosition(), 0.1)
        // BASS turns 3.0 s into a byte offset on the loaded track, and seekBytes moves to that
        // offset.
        AudioPlayer.seekBytes(true, PlaybackAction.SeekToPosition, BASS.BASS_ChannelSeconds2Bytes(BassProbe.track(), 3.0))
        assertEquals(3.0, AudioPlayer.getPosition(), 0.1)

        // Continuous seeking steps 6 s every 300 ms until stopped, either way.
        AudioPlayer.startSeeking(true)
        // From 3 s, two 6 s steps reach 15 s, which fits well within 2 s.
        assertTrue(session.waitFor(2000) { AudioPlayer.getPosition() >= 15.0 })
        AudioPlayer.startSeeking(false)
        // Going back from 15 s or more, one or two steps reach 9 s or less.
        assertTrue(session.waitFor(2000) { AudioPlayer.getPosition() <= 9.0 })
        AudioPlayer.stopSeeking()
        val stopped = AudioPlayer.getPosition()
        session.settle(700)
        // The track is still paused, so after stopSeeking the position must not change over 700
        // ms, which is more than two step periods.
        assertEquals(stopped, AudioPlayer.getPosition(), 0.01)
    }

    @Test
    fun outputSettingsReachTheStreams() {
        // ReplayGain tags: -6 dB for the track and +3 dB for the album.
        val gain = writeFlac(File(dir, "gain.flac"), 6, "TITLE=Gain", "REPLAYGAIN_TRACK_GAIN=-6.00 dB", "REPLAYGAIN_ALBUM_GAIN=+3.00 dB")
        // This third item is plain text, so it fails to open.
        val bad = File(dir, "bad.wav").apply { writeText("not audio") }
        playItems(local(gain), local(writeWav("next.wav", 5.0, "Next", "A")), local(bad))
        session.run("media setPlaybackSpeed [1.5]")
        assertEquals(50f, BassProbe.attr(BassProbe.track(), 0x10000), 0.01f)
        AudioPlayer.settings.pitch = 3.0
        session.settle()
        assertEquals(3f, BassProbe.attr(BassProbe.track(), 0x10001), 0.01f)
        val mixer = BassProbe.mixer()
        set("audioOutputLeftRightBalance", -25)
        // A balance of -25 becomes a pan of -0.25 on the mixer.
        assertEquals(-0.25f, BassProbe.attr(mixer, BASS.BASS_ATTRIB_PAN), 0.001f)
        set("effectDefaultVolume", 50)
        // Volume 50 halves a sample of 1.0 to 0.5. It is set back to 100 so that the later level
        // checks see unit gain.
        assertEquals(0.5f, BassProbe.process(mixer, floatArrayOf(1f, 1f))[0], 0.001f)
        set("effectDefaultVolume", 100)

        // 16-bit output: +3 dB clips loud samples at the ends of their range instead of wrapping round.
        set("effectApplyReplayGain", "album")
        // useFloat is a static field. Reflection switches it off to run the 16-bit path, and the
        // finally block restores it so later steps use float again.
        val useFloat = AudioPlayer::class.java.getDeclaredField("useFloat").apply { isAccessible = true }
        useFloat.setBoolean(null, false)
        val loud = try { BassProbe.process(BassProbe.track(), shortArrayOf(30000, -30000)) } finally { useFloat.setBoolean(null, true) }
        // 30000 × 1.413 (+3 dB) is about 42390, which is beyond 32767, so both results sit at the
        // ends of the range.
        assertArrayEquals(shortArrayOf(32767, -32768), loud)
        val replayGain = listOf("track", "album", "").map {
            set("effectApplyReplayGain", it)
            BassProbe.process(BassProbe.track(), floatArrayOf(1f, 1f))[0]
        }
        // Track gain gives 10^(-6/20) ≈ 0.501, album gain gives 10^(3/20) ≈ 1.413, and an empty
        // value applies no gain. Rounding to three places hides float noise.
        assertEquals(listOf(0.501f, 1.413f, 1f), replayGain.map { Math.round(it * 1000) / 1000f })

        // Play and pause fade the mixer's volume in and out.
        set("enableFadingDuringPlayPause", true)
        set("fadingDuringPlayPauseDuration", 500)
        session.run("media play")
        // Right after play, the mixer volume is still sliding up.
        assertTrue(BassProbe.sliding(mixer, BASS.BASS_ATTRIB_VOL))
        assertTrue(session.waitFor(1000) { BassProbe.attr(mixer, BASS.BASS_ATTRIB_VOL) == 1f })
        // Play pressed while the pause fade runs plays on.
        AudioPlayer.pause(false)
        // Play during the pause fade reverses the slide back to full volume and keeps the mixer
        // playing.
        AudioPlayer.play(false)
        assertTrue(session.waitFor(1000) { BassProbe.attr(mixer, BASS.BASS_ATTRIB_VOL) == 1f })
        // 600 ms outlasts the 500 ms fade, so a pause that completed late would show here.
        session.settle(600)
        assertEquals(PlaybackState.Playing, AudioPlayer.playbackState)
        assertEquals(BASS.BASS_ACTIVE_PLAYING, BASS.BASS_ChannelIsActive(mixer))
        session.run("media pause")
        assertTrue(session.waitFor(1000) { BassProbe.attr(mixer, BASS.BASS_ATTRIB_VOL) == 0f })

        // Crossfade: the next track fades in while the last one is still in the mixer.
        set("enableCrossfade", true)
        set("crossfadeDuration", 1000)
        session.run("media play")
        session.run("media skipToNextPlaylistItem")
        assertTrue(at(1, "Next"))
        // The new track's own volume slides while it fades in.
        assertTrue(BassProbe.sliding(BassProbe.track(), BASS.BASS_ATTRIB_VOL))

        // A track that fails to open is skipped while playing when the setting asks for it.
        set("autoSkipCurrentSongOnError", true)
        session.run("media skipToNextPlaylistItem")
        // Index 2 is the file that is not audio. The error skip then wraps round to index 0, and
        // the 7 s wait covers the delay before that skip.
        assertTrue(session.waitFor(1000) { AudioPlayer.playlist.currentIndex == 2 })
        assertTrue(session.waitFor(7000) { AudioPlayer.playlist.currentIndex == 0 })
    }

    @Test
    fun aTrackWhoseStorageCannotBeReachedPausesInsteadOfSkipping() {
        // An FTP item whose storage is not registered (any more): its file reports storageUnavailable.
        val gone = """{"source":"ftp","identifier":"removed-nas","path":"/music/gone.wav","name":"gone.wav","isDirectory":false}"""
        // The unreachable item sits between two playable files, so an error skip would land on
        // after.wav.
        playItems(local(writeWav("here.wav", 5.0, "Here", "A")), gone, local(writeWav("after.wav", 5.0, "After", "A")))
        val errors = mutableListOf<String>()
        AudioPlayer.addListener("test", object : AudioPlayer.PlayerListener {
            override fun onError(error: String) { errors.add(error) }
        })
        set("autoSkipCurrentSongOnError", true)
        session.run("media play")
        session.run("media skipToNextPlaylistItem")
        // Instead of skipping on the error, the player pauses on the failed item.
        assertTrue(session.waitFor(3000) { AudioPlayer.playbackState == PlaybackState.Paused })
        // The skip after an error would come 5 s later; the player stays on the failed item.
        session.settle(6000)
        AudioPlayer.removeListener("test")
        assertEquals(listOf(1, PlaybackState.Paused), listOf(AudioPlayer.playlist.currentIndex, AudioPlayer.playbackState))
        // Exactly one error is reported: the storage-unavailable message.
        assertEquals(listOf(ErrorMessages.storageUnavailable()), errors)
    }

    @Test
    fun abRepeatSleepTimerVisualsAndNotificationData() {
        playItems(local(writeWav("loop.wav", 10.0, "Loop", "Artist")))
        session.run("media play")
        session.settle(300)
        // The first toggle sets point A at the current position and returns it at index 0; the
        // second toggle sets B, about 0.7 s later, at index 1.
        val a = AudioPlayer.toggleAbRepeat()!![0]!!
        session.settle(700)
        val b = AudioPlayer.toggleAbRepeat()!![1]!!
        assertTrue(b >= a + 0.5)
        session.settle(1500)
        // After 1.5 s, which is longer than the A–B span, the position is still inside the span,
        // so playback looped back to A.
        assertTrue(AudioPlayer.getPosition() in a..b + 0.1)
        // A third toggle clears both points.
        assertEquals(listOf(null, null), AudioPlayer.toggleAbRepeat())

        // The waveform buffer holds 512 bytes and the spectrum 256, as remaining() reports.
        assertEquals(512, AudioPlayer.getWaveformBuffer().remaining())
        assertEquals(256, AudioPlayer.getSpectrum().remaining())
        val data = AudioPlayer.getNotificationData(false)!!
        assertEquals(listOf("Loop", "Artist", PlaybackState.Playing), listOf(data.title, data.artist, data.state))
        assertEquals("Loop", AudioPlayer.getMetadata(false)!!.getString(androidx.media2.common.MediaMetadata.METADATA_KEY_TITLE))

        val timer = mutableListOf<Boolean>()
        AudioPlayer.addListener("test", object : AudioPlayer.PlayerListener {
            override fun onSleepTimer(active: Boolean, total: Int, remaining: Int) { timer.add(active) }
        })
        AudioPlayer.startSleepTimer(5)
        // After this cancel, the player is still Playing.
        AudioPlayer.cancelSleepTimer(true)
        session.settle()
        assertEquals(PlaybackState.Playing, AudioPlayer.playbackState)
        AudioPlayer.startSleepTimer(1)
        // One tick of a one-unit timer runs it out and pauses playback; the listener hears active
        // first and inactive last.
        AudioPlayer.tickSleepTimer()
        session.settle()
        AudioPlayer.removeListener("test")
        assertEquals(true, timer.first())
        assertEquals(false, timer.last())
        assertEquals(PlaybackState.Paused, AudioPlayer.playbackState)
    }

    @Test
    fun crossfeedIsAppliedWhenEnabledWithItsProfile() {
        val mixer = BassProbe.mixer()
        // Interleaved stereo with even (left) samples at 0.5 and odd (right) samples at 0. Index
        // 511 is the last right sample, which crossfeed fills with part of the left signal.
        fun rightOfLeftOnlyTone() = BassProbe.process(mixer, FloatArray(512) { if (it % 2 == 0) 0.5f else 0f })[511]
        set("enableBS2B", false)
        assertEquals(0f, rightOfLeftOnlyTone())
        set("enableBS2B", true)
        val soft = rightOfLeftOnlyTone()
        assertTrue(soft > 0f)
        set("bs2bCrossfeedProfile", "cmoy")
        // Another profile gives a different amount of crossfeed.
        assertNotEquals(soft, rightOfLeftOnlyTone())
    }

    @Test
    fun queueChangesReachTheListenersWhichSaveTheQueue() {
        set("rememberNowPlayingList", true)
        val files = (0..4).map { writeWav("q$it.wav", 1.0, "Q$it", "A") }
        playItems(*files.map(::local).toTypedArray())
        val playlist = AudioPlayer.playlist
        // With the setting on, queue changes are saved to this file in the library folder.
        val saved = File(MainApplication.libraryFolder, "nowplayinglist_v4.json")
        fun names() = JSONArray(saved.readText()).let { a -> (0 until a.length()).map { a.getJSONObject(it).getJSONObject("fileInfo").getString("name") } }
        assertEquals(files.map { it.name }, names())

        // The queue is q0 to q4, with q2 current at index 2.
        playlist.setCurrentIndex(2, true, AudioPlaylist.UpdateReason.IndexChange)
        // moveItem(4, 1) gives q0 q4 q1 q2 q3, with the current q2 now at index 3.
        playlist.moveItem(4, 1)
        assertEquals(3, playlist.currentIndex)
        // reverse gives q3 q2 q1 q4 q0, with q2 at index 1.
        playlist.reverse()
        assertEquals(1, playlist.currentIndex)
        // Removing index 0 gives q2 q1 q4 q0 with q2 at index 0. Appending a second q0 shows that
        // duplicates are kept.
        playlist.removeIndices(listOf(0))
        playlist.addItems(listOf(AudioPlaylistItem.fromFileInfo(file.LocalFile.buildMetadata(files[0], false))))
        session.settle()
        assertEquals(0, playlist.currentIndex)
        assertEquals(listOf("q2.wav", "q1.wav", "q4.wav", "q0.wav", "q0.wav"), names())
        playlist.shuffle()
        session.settle()
        // Shuffling keeps the same items, the duplicate included.
        assertEquals(names().sorted(), listOf("q0.wav", "q0.wav", "q1.wav", "q2.wav", "q4.wav"))
        playlist.clear()
        session.settle()
        // Clearing the queue saves an empty array.
        assertEquals(emptyList<String>(), names())
    }

    @Test
    fun theCurrentItemStaysAsItemsBeforeItComeAndGoAndAClearedQueueHasNone() {
        val files = (0..4).map { writeWav("c$it.wav", 1.0, "C$it", "A") }
        playItems(*files.map(::local).toTypedArray())
        val playlist = AudioPlayer.playlist
        fun item(i: Int) = AudioPlaylistItem.fromFileInfo(file.LocalFile.buildMetadata(files[i], false))
        fun current() = (playlist.getCurrentItemMap()?.get("fileInfo") as Map<*, *>?)?.get("name")
        playlist.setCurrentIndex(3, true, AudioPlaylist.UpdateReason.IndexChange)
        // From c0 to c4 with c3 current, removing 0, 1 and 4 leaves c2 c3, and the current item
        // moves to index 1.
        playlist.removeIndices(listOf(0, 1, 4))
        assertEquals("c3.wav", current())
        playlist.addItem(item(0), 0)
        // The inserts at index 0 give c1 c4 c0 c2 c3, with the current item now at index 4.
        playlist.addItems(listOf(item(1), item(4)), 0)
        assertEquals("c3.wav", current())
        // Two reads of the current item are one item, in a set too.
        assertEquals(1, setOf(playlist.getCurrentItem(), playlist.getCurrentItem()).size)
        playlist.clear()
        playlist.addItems(files.indices.map(::item))
        // A cleared queue that is refilled has no current item.
        assertEquals(null, current())
        session.settle()

        // Settings listeners that unregister themselves while being told of a change.
        val heard = mutableListOf<String>()
        // Both listeners must hear the change in the order they were added, even though the first
        // one removes itself during the notification.
        listOf("first", "second").forEach { name ->
            AudioPlayer.settings.addCallback(object : PlaybackController.PlaybackListener {
                override fun onRepeatTypeChanged(type: RepeatMode) { heard.add(name); AudioPlayer.settings.removeCallback(this) }
                override fun onShuffleTypeChanged(type: ShuffleMode) {}
            })
        }
        AudioPlayer.settings.repeatType = RepeatMode.All
        session.settle()
        assertEquals(listOf("first", "second"), heard)
    }
}
