package file

import app.dropbox.storage.StorageSession
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import servers.WebDavStandIn
import java.io.File

/** The file cache keeps played network files within the size the user set. */
@RunWith(RobolectricTestRunner::class)
class FileCacheTest {
    @get:Rule
    val tmp = TemporaryFolder()

    private val app = StorageSession()

    @After
    fun tearDown() = app.stop()

    @Test
    fun playedNetworkFilesStayCachedWithinTheSizeLimit() {
        val root = tmp.newFolder("share")
        // 640 KB each, so two do not fit in 1 MB
        File(root, "a.wav").writeBytes(StorageSession.wav(40, 3))
        File(root, "b.wav").writeBytes(StorageSession.wav(40, 5))
        app.start()
        val server = WebDavStandIn(root, "user", "secret", false)
        try {
            // the cache size the user sets, in MB
            app.session.run("setting networkFileCacheMaxSize 1")
            StorageManager.saveNetworkStorage(mapOf("source" to "webdav", "name" to "NAS",
                "hostAddress" to server.url(), "username" to "user", "password" to "secret"))
            val identifier = StorageManager.getNetworkStorages().last()["identifier"] as String
            val files = app.list(JSONObject().put("source", "webdav").put("identifier", identifier)
                .put("path", "/").put("name", "").put("isDirectory", true))
            val a = app.play(files[0])
            assertArrayEquals(File(root, "a.wav").readBytes(), a.readBytes())
            val b = app.play(files[1])
            assertArrayEquals(File(root, "b.wav").readBytes(), b.readBytes())
            assertFalse(a.exists())
            // the kept copy is what the next play is served from
            File(root, "b.wav").delete()
            assertTrue(app.play(files[1]) == b && b.exists())
        } finally {
            server.stop()
        }
    }
}
