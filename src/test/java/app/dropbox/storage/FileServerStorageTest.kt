package app.dropbox.storage

import app.errors.ErrorMessages
import file.FileUtil
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import servers.FtpTestServer
import servers.WebDavStandIn
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * WebDAV (basic and digest, stubs/servers/WebDavStandIn) and FTP / FTPS (Apache FtpServer):
 * test the config, list a folder, download a file; a wrong password answers an error.
 */
@RunWith(RobolectricTestRunner::class)
class FileServerStorageTest {
    @get:Rule
    val tmp = TemporaryFolder()

    private lateinit var root: File

    @Before
    fun setUp() {
        root = tmp.newFolder("share")
        File(root, "Album One").mkdir()
        File(root, "Album One/track 1.mp3").writeBytes(ByteArray(4000) { (it % 251).toByte() })
        File(root, "cover.jpg").writeBytes(ByteArray(10))
        File(root, "intro.ogg").writeBytes(ByteArray(1500) { 7 })
    }

    private fun testConfig(storage: NetworkStorage): String {
        var error = "?"
        val done = CountDownLatch(1)
        storage.listRootFiles { e -> error = e; done.countDown() }
        assertTrue(done.await(20, TimeUnit.SECONDS))
        return error
    }

    private fun list(storage: NetworkStorage, path: String): List<Map<String, Any?>> {
        var items: List<Map<String, Any?>> = emptyList()
        var error = ""
        val done = CountDownLatch(1)
        storage.listFiles("", path, "", true, true, false, false, false, true,
            FileUtil.SortTarget.Name, FileUtil.SortOrder.Ascending) { list, e ->
            items = list
            error = e
            done.countDown()
        }
        assertTrue(done.await(20, TimeUnit.SECONDS))
        assertEquals(ErrorMessages.noError(), error)
        return items
    }

    private fun download(storage: NetworkStorage, path: String): ByteArray? {
        var bytes: ByteArray? = null
        val done = CountDownLatch(1)
        storage.downloadFile(path, "") { source, _, _, _ ->
            bytes = source?.use { it.readByteArray() }
            done.countDown()
        }
        assertTrue(done.await(20, TimeUnit.SECONDS))
        return bytes
    }

    private fun runJobs(storage: NetworkStorage) {
        assertEquals(ErrorMessages.noError(), testConfig(storage))
        assertEquals(listOf("Album One", "intro.ogg"), list(storage, "/").map { it["name"] })
        val tracks = list(storage, "/Album One")
        assertEquals(listOf("track 1.mp3"), tracks.map { it["name"] })
        assertEquals(4000L, tracks[0]["size"])
        assertArrayEquals(File(root, "Album One/track 1.mp3").readBytes(), download(storage, tracks[0]["path"] as String))
    }

    private fun webDav(url: String, password: String) = WebDavStorage().apply {
        loadConfig(mapOf("hostAddress" to url, "username" to "user", "password" to password))
    }

    private fun ftp(type: String, port: Int, password: String) = FtpStorage().apply {
        loadConfig(mapOf("connectionType" to type, "hostAddress" to "127.0.0.1", "port" to port,
            "username" to "user", "password" to password))
    }

    @Test
    fun webDavBasic() {
        val server = WebDavStandIn(root, "user", "secret", false)
        try {
            runJobs(webDav(server.url(), "secret"))
            assertNotEquals(ErrorMessages.noError(), testConfig(webDav(server.url(), "wrong")))
        } finally {
            server.stop()
        }
    }

    @Test
    fun webDavDigest() {
        val server = WebDavStandIn(root, "user", "secret", true)
        try {
            runJobs(webDav(server.url(), "secret"))
        } finally {
            server.stop()
        }
    }

    @Test
    fun ftp() {
        val server = FtpTestServer(root, "user", "secret")
        try {
            runJobs(ftp("ftp", server.port, "secret"))
            assertNotEquals(ErrorMessages.noError(), testConfig(ftp("ftp", server.port, "wrong")))
        } finally {
            server.stop()
        }
    }

    @Test
    fun ftpsTls() {
        val server = FtpTestServer(root, "user", "secret", tls = true)
        try {
            runJobs(ftp("ftpsTLS", server.port, "secret"))
        } finally {
            server.stop()
        }
    }
}
