package app.dropbox.storage

import android.os.Looper
import app.errors.ErrorMessages
import file.FileUtil
import file.StorageManager2
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import servers.CloudStandIn
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Each cloud storage against the stand-in servers (stubs/servers/CloudStandIn): sign in through the
 * auth page and redirect, list a folder over several pages, download a file, then restore the
 * saved storage as the next start does and list again, which refreshes the expired token.
 * Needs the run flags of stubs/servers/hosts and standin-trust.p12 (see CloudStandIn).
 */
@RunWith(RobolectricTestRunner::class)
class CloudStorageTest {
    @get:Rule
    val tmp = TemporaryFolder()

    private lateinit var server: CloudStandIn
    private lateinit var root: File

    @Before
    fun setUp() {
        root = tmp.newFolder("cloud")
        for (i in 1..5) File(root, "song$i.mp3").writeBytes(ByteArray(1000 * i) { (it * i).toByte() })
        File(root, "notes.txt").writeText("not audio")
        File(root, "sub").mkdir()
        CloudStandIn.pageSize = 2
        server = CloudStandIn.start(root)
    }

    @After
    fun tearDown() = server.stop()

    private fun idleUntil(latch: CountDownLatch) {
        val end = System.currentTimeMillis() + 10_000
        while (latch.count > 0 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        assertEquals(0L, latch.count)
    }

    private fun signIn(storage: NetworkStorage) {
        var page = ""
        var result: Boolean? = null
        val done = CountDownLatch(1)
        storage.addListener(object : NetworkStorage.StorageListener {
            override fun onAuthPage(source: FileUtil.SourceType, pageUrl: String, redirectUrl: String, useInAppBrowser: Boolean) {
                page = pageUrl
            }

            override fun onAuthFinished(source: FileUtil.SourceType, success: Boolean, errorMessage: String?) {
                result = success
                done.countDown()
            }
        })
        storage.startAuthorization()
        shadowOf(Looper.getMainLooper()).idle()
        // The browser's part: open the auth page, which redirects to the app's redirect address.
        val redirect = OkHttpClient.Builder().followRedirects(false).build()
            .newCall(Request.Builder().url(page).build()).execute().use { it.header("Location")!! }
        storage.handleAuthRedirect(redirect)
        idleUntil(done)
        assertEquals(true, result)
        assertTrue(storage.isSignedIn)
    }

    private fun list(storage: NetworkStorage): List<Map<String, Any?>> {
        var items: List<Map<String, Any?>> = emptyList()
        var error = ""
        val done = CountDownLatch(1)
        storage.listFiles("", "/", "", true, true, false, false, false, true,
            FileUtil.SortTarget.Name, FileUtil.SortOrder.Ascending) { list, e ->
            items = list
            error = e
            done.countDown()
        }
        assertTrue(done.await(10, TimeUnit.SECONDS))
        assertEquals(ErrorMessages.noError(), error)
        return items
    }

    private fun download(storage: NetworkStorage, item: Map<String, Any?>): ByteArray? {
        var bytes: ByteArray? = null
        val done = CountDownLatch(1)
        storage.downloadFile(item["path"] as String? ?: "", item["fileId"] as String? ?: "") { source, _, _, _ ->
            bytes = source?.use { it.readByteArray() }
            done.countDown()
        }
        assertTrue(done.await(10, TimeUnit.SECONDS))
        return bytes
    }

    private fun runJobs(create: () -> NetworkStorage) {
        val storage = create()
        signIn(storage)

        val items = list(storage)
        assertEquals(setOf("sub", "song1.mp3", "song2.mp3", "song3.mp3", "song4.mp3", "song5.mp3"),
            items.map { it["name"] }.toSet())
        assertEquals(6, items.size)
        assertEquals(3000L, items.first { it["name"] == "song3.mp3" }["size"])

        assertArrayEquals(File(root, "song3.mp3").readBytes(), download(storage, items.first { it["name"] == "song3.mp3" }))

        // The next start: a new handler from the saved config, its access token expired.
        server.expireAccessTokens()
        val restored = create()
        restored.isSignedIn = true
        restored.loadConfig(StorageManager2.getNetworkStorage(storage.source.value))
        assertEquals(6, list(restored).size)
    }

    @Test
    fun dropbox() = runJobs { DropboxStorage() }

    @Test
    fun box() = runJobs { BoxStorage() }

    @Test
    fun googleDrive() = runJobs { GoogleDriveStorage() }

    @Test
    fun oneDrive() = runJobs { OneDriveStorage() }
}
