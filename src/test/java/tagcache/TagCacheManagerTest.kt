/*
 * Robolectric test checking that tags read while local files play are cached per path, and are
 * reported as changed only once the file itself changes. It writes two silent WAV files, gives
 * each a title through the shadow metadata retriever, starts the app session and queues both
 * files, then skips to the second. It polls TagCacheManager.findTagMap on one background thread
 * until each file's map holds its title. It then compares hasTagChanged before and after the first
 * file is rewritten with more samples.
 */
package tagcache

import android.media.MediaMetadataRetriever
import app.tagcache.TagCacheForFileDiff
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import me.tortalor.capricciolib.audio.AudioPlayer
import start.StartSession
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Date
import java.util.concurrent.Executors

@RunWith(RobolectricTestRunner::class)
class TagCacheManagerTest {
    private val session = StartSession(print = false, settleMs = 300)

    @After
    fun tearDown() {
        // runCatching keeps an exception from stopping or destroying the controller from failing
        // the test or hiding its own result.
        runCatching { session.controller.pause().stop().destroy() }
    }

    /** A mono 16-bit PCM WAV of the given number of silent samples at 8 kHz. */
    private fun writeWav(file: File, samples: Int) {
        // Two bytes per 16-bit mono sample, so 8000 samples give 16000 bytes, one second at 8 kHz.
        val data = samples * 2
        val header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
        // The RIFF size is 36 + data, the 44-byte header less its first 8 bytes. Then come a
        // 16-byte fmt chunk, format 1 (PCM), 1 channel, 8000 Hz, byte rate 16000 = 8000 × 2, block
        // align 2 and 16 bits per sample.
        header.put("RIFF".toByteArray()).putInt(36 + data).put("WAVEfmt ".toByteArray())
            .putInt(16).putShort(1).putShort(1).putInt(8000).putInt(16000).putShort(2).putShort(16)
            .put("data".toByteArray()).putInt(data)
        file.writeBytes(header.array() + ByteArray(data))
    }

    @Test
    fun tagsReadOnceAreKeptWhileTheFileIsUnchanged() {
        val folder = RuntimeEnvironment.getApplication().filesDir
        val first = File(folder, "first.wav").also { writeWav(it, 8000) }
        val second = File(folder, "second.wav").also { writeWav(it, 4000) }
        ShadowMediaMetadataRetriever.addMetadata(first.absolutePath, MediaMetadataRetriever.METADATA_KEY_TITLE, "First")
        ShadowMediaMetadataRetriever.addMetadata(second.absolutePath, MediaMetadataRetriever.METADATA_KEY_TITLE, "Second")
        session.start()
        session.run("call activity initializeFinal {}")

        // Playing a local file reads its tags, and the cache is filled in the background. Local
        // files have no file id, so both must fit in the cache side by side.
        val items = listOf(first, second).joinToString(",") { """{"source":"local","path":"${it.absolutePath}","name":"${it.name}","isDirectory":false}""" }
        session.run("""call file startPlayOrAppendDirectoryItemsJob {"list":[$items],"isAppend":false}""")
        // Settles 100 ms at a time, at most 50 times, while fewer than two items are queued;
        // nothing fails here if the playlist never fills.
        repeat(50) { if (AudioPlayer.playlist.getSize() < 2) session.settle(100) }
        // Skipping makes the second file play, so its tags are read too.
        session.run("media skipToNextPlaylistItem")
        assertEquals(1, AudioPlayer.playlist.currentIndex)

        val io = Executors.newSingleThreadExecutor()
        fun cachedName(file: File): Any? {
            // Tries up to 100 times, 50 ms apart, because the cache fills in the background; null
            // after that makes the assertions below fail.
            repeat(100) {
                val map = io.submit<Map<String, Any?>?> {
                    TagCacheManager.findTagMap("local", "", file.absolutePath, null)
                }.get()
                if (map != null) return map["name"]
                Thread.sleep(50)
            }
            return null
        }
        assertEquals("First", cachedName(first))
        assertEquals("Second", cachedName(second))

        fun diff(file: File) = TagCacheForFileDiff("local", "", file.absolutePath, "", file.length(), Date(file.lastModified()))
        assertFalse(io.submit<Boolean> { TagCacheManager.hasTagChanged(diff(first)) }.get())
        // Rewriting with 12000 samples changes the length from 16044 to 24044 bytes, so the diff
        // built from the new size and time no longer matches.
        writeWav(first, 12000)
        assertTrue(io.submit<Boolean> { TagCacheManager.hasTagChanged(diff(first)) }.get())
    }
}
