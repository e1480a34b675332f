package app.dropbox.storage

import file.FileUtil.SourceType
import file.StorageManager
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import servers.CloudStandIn
import java.io.File

/**
 * Each cloud storage from the app's start, against its server's stand-in (stubs/servers/CloudStandIn,
 * run flags in the pom's surefire argLine): sign in (the auth page goes out on the file event
 * channel, the redirect brings the tokens), list a folder of three pages through the file channel,
 * play a file from it, list again once the access token has expired, and after the next start; a
 * listing whose later page fails ends with the error.
 */
@RunWith(RobolectricTestRunner::class)
class CloudStorageTest {
    @get:Rule
    val tmp = TemporaryFolder()

    private val app = StorageSession()
    private lateinit var server: CloudStandIn
    private lateinit var root: File

    @Before
    fun setUp() {
        root = tmp.newFolder("cloud")
        for (i in 1..5) File(root, "song$i.wav").writeBytes(StorageSession.wav(10 + i, i))
        File(root, "notes.txt").writeText("not audio")
        File(root, "sub").mkdir()
        CloudStandIn.pageSize = 2
        // The storages treat a token as expired 30 s early: these run out at the app after 1 s.
        CloudStandIn.expiresIn = 31
        server = CloudStandIn.start(root)
        newProcess()
        app.start()
    }

    /** The storage manager as a new process has it (Robolectric keeps it between tests). */
    private fun newProcess() {
        StorageManager::class.java.getDeclaredField("storageHandlers").apply { isAccessible = true }.set(null, mapOf(
            SourceType.Box to BoxStorage(), SourceType.Dropbox to DropboxStorage(),
            SourceType.GoogleDrive to GoogleDriveStorage(), SourceType.OneDrive to OneDriveStorage()))
        StorageManager::class.java.getDeclaredField("migrated").apply { isAccessible = true }.set(null, false)
    }

    @After
    fun tearDown() {
        app.stop()
        server.stop()
        CloudStandIn.expiresIn = 3600
        CloudStandIn.failPagesFrom = -1
    }

    /** Starts sign-in and plays the browser's part: the auth page redirects to the app's redirect address. */
    private fun authRedirect(type: SourceType): String {
        // Sign-in is started through the storage's public startAuthorization (no channel calls it).
        StorageManager.getHandlers()[type]!!.startAuthorization()
        val page = app.await("auth page") { app.fileEvent("authPage") }
        assertEquals(type.value, page.getString("source"))
        return OkHttpClient.Builder().followRedirects(false).build()
            .newCall(Request.Builder().url(page.getString("pageUrl")).build()).execute().use { it.header("Location")!! }
    }

    private fun runJobs(type: SourceType) {
        // A listener that waits for this sign-in only: it takes itself off when told of the result.
        var heard: Boolean? = null
        val storage = StorageManager.getHandlers()[type]!!
        storage.addListener(object : NetworkStorage.StorageListener {
            override fun onAuthPage(source: SourceType, pageUrl: String, redirectUrl: String, useInAppBrowser: Boolean) {}
            override fun onAuthFinished(source: SourceType, success: Boolean, errorMessage: String?) {
                heard = success
                storage.removeListener(this)
            }
        })
        val redirect = authRedirect(type)
        if (type == SourceType.GoogleDrive) {
            app.session.run("intent MainActivity android.intent.action.VIEW $redirect")
        } else {
            // The in-app browser catches the http://localhost redirect; no channel routes it, so it
            // goes to the storage's public handleAuthRedirect.
            StorageManager.getHandlers()[type]!!.handleAuthRedirect(redirect)
        }
        assertEquals(true, app.await("sign-in result") { app.fileEvent("authFinished") }.getBoolean("success"))
        assertEquals(true, heard)
        assertEquals(type.value, StorageManager.getNetworkStorage(type.value)["source"])

        val dir = JSONObject().put("source", type.value).put("identifier", type.value).put("path", "/")
            .put("fileId", "").put("name", type.value).put("isDirectory", true)
        val items = app.list(dir)
        assertEquals(setOf("sub", "song1.wav", "song2.wav", "song3.wav", "song4.wav", "song5.wav"), items.map { it.getString("name") }.toSet())
        val song = items.first { it.getString("name") == "song3.wav" }
        assertArrayEquals(File(root, "song3.wav").readBytes(), app.play(song).readBytes())

        // The token has run out at the app; the server drops it too. Listing refreshes it.
        app.session.settle(1100)
        server.expireAccessTokens()
        assertEquals(6, app.list(dir).size)

        // The next start: new handlers, restored from the saved storage as signed in.
        newProcess()
        StorageManager.initialize()
        assertFalse(type in StorageManager.getAvailableSources())
        assertEquals(6, app.list(dir).size)

        // The server refuses the second page (429, whose status line has no reason phrase, as no
        // HTTP/2 status has): the reply comes, with the status as the error and no entries.
        CloudStandIn.failPagesFrom = CloudStandIn.pageSize
        val failed = app.call("getDirectoryList", JSONObject().put("file", dir).put("showDirectories", true).put("showAudio", true)) as JSONObject
        assertEquals("429", failed.getString("error"))
        assertEquals(0, failed.getJSONArray("list").length())
    }

    /** A redirect whose state is not the one the sign-in sent is not accepted. */
    @Test
    fun boxRedirectWithAnotherState() {
        val redirect = authRedirect(SourceType.Box)
        val box = StorageManager.getHandlers()[SourceType.Box]!!
        box.handleAuthRedirect(redirect.replace(Regex("state=[^&]*"), "state=another"))
        assertEquals(false, app.await("sign-in result") { app.fileEvent("authFinished") }.getBoolean("success"))
        assertFalse(box.isSignedIn)
    }

    @Test
    fun dropbox() = runJobs(SourceType.Dropbox)

    @Test
    fun box() = runJobs(SourceType.Box)

    @Test
    fun googleDrive() = runJobs(SourceType.GoogleDrive)

    @Test
    fun oneDrive() = runJobs(SourceType.OneDrive)
}
