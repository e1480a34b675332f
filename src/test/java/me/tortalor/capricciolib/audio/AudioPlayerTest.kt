package me.tortalor.capricciolib.audio

import android.os.Looper
import app.media.session.CrossfeedFilter
import file.LocalFile
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import me.tortalor.capricciolib.audio.AudioSyncUtil.PlaybackState
import me.tortalor.capricciolib.audio.AudioSyncUtil.RepeatMode
import me.tortalor.capricciolib.audio.AudioSyncUtil.ShuffleMode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AudioPlayerTest {

    /** An 8 kHz mono 16-bit PCM WAV of silence with an "id3 " chunk holding TIT2 and TPE1. */
    private fun writeWav(name: String, seconds: Double, title: String, artist: String): File {
        fun frame(id: String, text: String): ByteArray {
            val body = byteArrayOf(3) + text.toByteArray()
            return id.toByteArray() + ByteBuffer.allocate(4).putInt(body.size).array() + byteArrayOf(0, 0) + body
        }
        val frames = frame("TIT2", title) + frame("TPE1", artist)
        val id3 = "ID3".toByteArray() + byteArrayOf(3, 0, 0, 0, 0, (frames.size shr 7).toByte(), (frames.size and 0x7f).toByte()) + frames
        val id3Chunk = id3 + ByteArray(id3.size and 1)
        val data = (8000 * seconds).toInt() * 2
        val header = ByteBuffer.allocate(36).order(ByteOrder.LITTLE_ENDIAN)
        header.put("RIFF".toByteArray()).putInt(28 + 8 + id3Chunk.size + 8 + data).put("WAVEfmt ".toByteArray())
            .putInt(16).putShort(1).putShort(1).putInt(8000).putInt(16000).putShort(2).putShort(16)
        val tail = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).put("id3 ".toByteArray()).putInt(id3.size).array()
        val dataHeader = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).put("data".toByteArray()).putInt(data).array()
        val file = File(RuntimeEnvironment.getApplication().filesDir, name)
        file.writeBytes(header.array() + tail + id3Chunk + dataHeader + ByteArray(data))
        return file
    }

    private fun waitFor(timeoutMs: Long, condition: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return true
            Thread.sleep(20)
        }
        return false
    }

    @Test
    fun playsAQueuedFileWithItsTagsAndAdvancesAtItsEnd() {
        val first = writeWav("first.wav", 0.6, "First Song", "Some Artist")
        val second = writeWav("second.wav", 5.0, "Second Song", "Other Artist")
        AudioPlayer.initialize(PlaybackController().apply { delayEnabled = false; reverbEnabled = false })
        AudioPlayer.playlist.clear()
        AudioPlayer.playlist.addItem(AudioPlaylistItem.fromFileInfo(LocalFile.buildMetadata(first, false)))
        AudioPlayer.playlist.addItem(AudioPlaylistItem.fromFileInfo(LocalFile.buildMetadata(second, false)))

        AudioPlayer.playIndex(0, true)
        assertTrue(waitFor(2000) { AudioPlayer.getDuration() > 0.0 })
        val data = AudioPlayer.getNotificationData(false)!!
        assertEquals("First Song", data.title)
        assertEquals("Some Artist", data.artist)
        assertEquals(0.6, AudioPlayer.getDuration(), 0.01)

        AudioPlayer.play(true)
        assertEquals(PlaybackState.Playing, AudioPlayer.playbackState)
        AudioPlayer.pause(true)
        assertEquals(PlaybackState.Paused, AudioPlayer.playbackState)
        assertEquals(PlaybackState.Playing, AudioPlayer.togglePlayPause(true))

        // Repeat off with a track left: the end of the first one moves on to the second.
        assertTrue(waitFor(4000) { AudioPlayer.playlist.currentIndex == 1 && AudioPlayer.getDuration() > 1.0 })
        assertEquals("Second Song", AudioPlayer.getNotificationData(false)!!.title)

        AudioPlayer.seekSeconds(true, AudioSyncUtil.PlaybackAction.SeekToPosition, 3.0)
        assertEquals(3.0, AudioPlayer.getPosition(), 0.2)

        AudioPlayer.stop(true)
        assertEquals(PlaybackState.Stopped, AudioPlayer.playbackState)
    }

    @Test
    fun abRepeatLoopsAndTheSleepTimerPausesWhenItRunsOut() {
        val file = writeWav("loop.wav", 10.0, "Loop", "Artist")
        AudioPlayer.initialize(PlaybackController().apply { delayEnabled = false; reverbEnabled = false })
        AudioPlayer.playlist.clear()
        AudioPlayer.playlist.addItem(AudioPlaylistItem.fromFileInfo(LocalFile.buildMetadata(file, false)))
        AudioPlayer.playIndex(0, true)
        waitFor(500) { false }
        AudioPlayer.play(true)

        val a = AudioPlayer.toggleAbRepeat()!![0]!!
        waitFor(700) { false }
        val b = AudioPlayer.toggleAbRepeat()!![1]!!
        assertTrue(b >= a + 0.5)
        waitFor(1500) { false }
        assertTrue(AudioPlayer.getPosition() in a..b + 0.1)
        assertEquals(listOf(null, null), AudioPlayer.toggleAbRepeat())

        val timer = mutableListOf<Boolean>()
        AudioPlayer.addListener("test", object : AudioPlayer.PlayerListener {
            override fun onSleepTimer(active: Boolean, total: Int, remaining: Int) { timer.add(active) }
        })
        AudioPlayer.startSleepTimer(1)
        AudioPlayer.tickSleepTimer()
        waitFor(200) { false }
        AudioPlayer.removeListener("test")
        assertEquals(listOf(true, false), timer)
        assertEquals(PlaybackState.Paused, AudioPlayer.playbackState)
    }

    @Test
    fun queueChangesKeepTheCurrentItemAndReachTheListeners() {
        val playlist = AudioPlaylist()
        val changes = mutableListOf<AudioPlaylist.ChangeType>()
        playlist.addListener(object : AudioPlaylist.PlaylistListener {
            override fun onPlaylistChanged(reason: AudioPlaylist.ChangeType) { changes.add(reason) }
        })
        val items = (0 until 5).map { AudioPlaylistItem.fromDbInfo(mapOf("name" to "song $it")) }
        playlist.addItems(items)
        playlist.setCurrentIndex(2, true, AudioPlaylist.UpdateReason.IndexChange)

        playlist.moveItem(4, 1)
        assertEquals(3, playlist.currentIndex)
        playlist.reverse()
        assertEquals(1, playlist.currentIndex)
        playlist.removeIndices(listOf(0))
        assertEquals(0, playlist.currentIndex)
        assertEquals("song 2", playlist.getCurrentItem()!!.getActualTitle())

        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(AudioPlaylist.ChangeType.Add, AudioPlaylist.ChangeType.Move, AudioPlaylist.ChangeType.Move, AudioPlaylist.ChangeType.Remove), changes)
    }

    @Test
    fun repeatAndShuffleDecideTheNextIndex() {
        val settings = PlaybackController()
        val playlist = AudioPlaylist().apply { setSettings(settings) }
        playlist.addItems((0 until 4).map { AudioPlaylistItem.fromDbInfo(mapOf("name" to "song $it")) })
        playlist.setCurrentIndex(3, true, AudioPlaylist.UpdateReason.IndexChange)

        assertTrue(playlist.isAtEnd())
        settings.repeatType = RepeatMode.All
        assertEquals(false, playlist.isAtEnd())
        assertEquals(0, playlist.getNextIndex())

        // Reorder plays every other item once before any repeats.
        settings.shuffleType = ShuffleMode.Reorder
        val order = (0 until 3).map { playlist.getNextIndex() }
        assertEquals(setOf(0, 1, 2), order.toSet())
    }

    @Test
    fun crossfeedMixesEachChannelIntoTheOtherByProfile() {
        fun rightOfLeftOnlyTone(profile: String): Float {
            val filter = CrossfeedFilter().apply { setSampleRate(44100); setProfile(profile) }
            val buffer = FloatBuffer.wrap(FloatArray(512) { if (it % 2 == 0) 0.5f else 0f })
            filter.processFloat(buffer, 512)
            return buffer.get(511)
        }
        val soft = rightOfLeftOnlyTone("default")
        val strong = rightOfLeftOnlyTone("cmoy")
        assertTrue(soft > 0f)
        assertNotEquals(soft, strong)
    }
}
