/*
 * Checks that a song reachable only through a content address, with no file path, is opened
 * through the file descriptor its provider returns and reported ready with its duration. The test
 * writes a one-second WAV file into the app's files folder and serves it from a small provider
 * registered under test.files. It then starts the session, builds a media-store file from the
 * address and waits for its audio callback. The callback's values are read only after the main
 * looper has been idled.
 */
package file

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import android.os.Looper
import android.os.ParcelFileDescriptor
import app.errors.ErrorMessages
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import start.StartSession
import java.nio.ByteBuffer
import java.nio.ByteOrder

@RunWith(RobolectricTestRunner::class)
class MediaStoreFileTest {
    private val session = StartSession(print = false, settleMs = 100)

    @After
    fun tearDown() {
        // The controller's lifecycle calls are wrapped so that a failure here does not replace the
        // test's own result.
        runCatching { session.controller.pause().stop().destroy() }
    }

    /** Serves the files of the app's files folder under content://test.files/<name>. */
    class FilesProvider : ContentProvider() {
        override fun onCreate() = true
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
            ParcelFileDescriptor.open(File(context!!.filesDir, uri.lastPathSegment!!), ParcelFileDescriptor.MODE_READ_ONLY)
        /**
         * Only openFile has real content; the other provider methods return null or 0.
         */
        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?): Cursor? = null
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    }

    @Test
    fun contentAddressPlaysThroughItsDescriptor() {
        // one second of silent mono 16-bit PCM at 8 kHz
        val data = 16000
        // Worked header values: byte rate 8000 samples × 1 channel × 2 bytes = 16000, block align
        // 2, and the RIFF size 36 + 16000 = 16036 is the file length minus the first 8 bytes.
        val header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
        header.put("RIFF".toByteArray()).putInt(36 + data).put("WAVEfmt ".toByteArray())
            .putInt(16).putShort(1).putShort(1).putInt(8000).putInt(16000).putShort(2).putShort(16)
            .put("data".toByteArray()).putInt(data)
        // The 16000 zero bytes after the header are the silent samples.
        File(RuntimeEnvironment.getApplication().filesDir, "a.wav").writeBytes(header.array() + ByteArray(data))
        // The provider is registered before the session starts so the address resolves when the
        // file is opened.
        Robolectric.setupContentProvider(FilesProvider::class.java, "test.files")
        session.start()
        session.run("call activity initializeFinal {}")

        val info = FileUtil.createMediaStoreFileInfo("a.wav", Uri.parse("content://test.files/a.wav"), "", null)
        val file = FileUtil.createFileFromInfo(info) as MediaStoreFile
        var reported: String? = null
        var playHandle = 0
        // The callback keeps the tempo stream handle and the error text, which are both checked
        // after the looper is idled.
        file.addCallback(object : AudioFile.AudioCallback {
            override fun onAudioReady(sourceStream: Int, tempoStream: Int, error: String) {
                playHandle = tempoStream
                reported = error
            }
        })
        file.prepareAudio(false, false, true)
        // Runs the work queued on the main looper, so anything posted there has run before the
        // asserts.
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(ErrorMessages.noError, reported)
        assertNotEquals(0, playHandle)
        // 16000 data bytes at 16000 bytes per second give a duration of 1.0 seconds.
        assertEquals(1.0, file.tags["duration"] as Double, 0.01)
        file.releaseStreams()
    }
}
