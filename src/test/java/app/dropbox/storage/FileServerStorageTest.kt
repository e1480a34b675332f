/*
 * Each test builds a small share in a temporary folder, starts the app session, and stops the
 * session afterwards. runJobs checks the config through testNetworkStorageConfig, then saves the
 * storage and compares a listed track's played bytes with the file on disk. Each server is started
 * inside its own test and stopped in a finally block, so a failed assertion still frees it.
 */
package app.dropbox.storage

import file.StorageManager
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import servers.FtpTestServer
import servers.WebDavStandIn
import java.io.File

/**
 * WebDAV (basic and digest, stubs/servers/WebDavStandIn) and FTP / FTPS (Apache FtpServer) from the
 * app's start: test the config through the file channel (a wrong password or host answers an
 * error), save the storage, list its folders and play a file from it.
 */
@RunWith(RobolectricTestRunner::class)
class FileServerStorageTest {
    @get:Rule
    val tmp = TemporaryFolder()

    private val app = StorageSession()
    private lateinit var root: File

    @Before
    fun setUp() {
        // The share holds one subfolder with one track, one image and one top-level track. The
        // root listing below expects only the folder and the top-level track.
        root = tmp.newFolder("share")
        File(root, "Album One").mkdir()
        File(root, "Album One/track 1.wav").writeBytes(StorageSession.wav(20, 3))
        File(root, "cover.jpg").writeBytes(ByteArray(10))
        File(root, "intro.wav").writeBytes(StorageSession.wav(1, 5))
        app.start()
    }

    @After
    fun tearDown() = app.stop()

    /**
     * The reply's "error" string is empty when the config is accepted and holds a message
     * otherwise, so callers compare against "".
     */
    private fun testConfig(config: Map<String, Any>): String =
        (app.call("testNetworkStorageConfig", JSONObject().put("config", JSONObject(config))) as JSONObject).getString("error")

    private fun runJobs(config: Map<String, Any>, wrongHost: Map<String, Any>) {
        assertEquals("", testConfig(config))
        // Map plus replaces an existing key, so this is the same config with only the password
        // changed.
        assertNotEquals("", testConfig(config + ("password" to "wrong")))
        // wrongHost overrides hostAddress alone. The .invalid top-level domain is reserved and
        // never resolves, so the connection fails before any login.
        assertNotEquals("", testConfig(config + wrongHost))

        StorageManager.saveNetworkStorage(config + ("name" to "NAS"))
        // The newly saved storage is taken to be the last entry of getNetworkStorages, and its
        // generated identifier addresses it in the listing requests.
        val identifier = StorageManager.getNetworkStorages().last()["identifier"] as String
        // The name comes from File(path).name. For example, "/" gives "" and "/Album One" gives
        // "Album One".
        fun dir(path: String) = JSONObject().put("source", config["source"]).put("identifier", identifier)
            .put("path", path).put("name", File(path).name).put("isDirectory", true)
        // cover.jpg is missing from the expected names, so the listing leaves out files that are
        // not audio.
        assertEquals(listOf("Album One", "intro.wav"), app.list(dir("/")).map { it.getString("name") })
        val tracks = app.list(dir("/Album One"))
        assertEquals(listOf("track 1.wav"), tracks.map { it.getString("name") })
        assertArrayEquals(File(root, "Album One/track 1.wav").readBytes(), app.play(tracks[0]).readBytes())
    }

    private fun webDav(server: WebDavStandIn) = mapOf("source" to "webdav", "hostAddress" to server.url(), "username" to "user", "password" to "secret")

    private fun ftp(type: String, server: FtpTestServer) = mapOf("source" to "ftp", "connectionType" to type,
        "hostAddress" to "127.0.0.1", "port" to server.port, "username" to "user", "password" to "secret")

    @Test
    fun webDavBasic() {
        val server = WebDavStandIn(root, "user", "secret", false)
        try {
            runJobs(webDav(server), mapOf("hostAddress" to "http://nohost.invalid/dav/"))
        } finally {
            server.stop()
        }
    }

    @Test
    fun webDavDigest() {
        val server = WebDavStandIn(root, "user", "secret", true)
        try {
            runJobs(webDav(server), mapOf("hostAddress" to "http://nohost.invalid/dav/"))
        } finally {
            server.stop()
        }
    }

    /** A name with a literal plus sign in its href lists and plays under that name. */
    @Test
    fun webDavPlusInName() {
        // The rename happens before the server starts, so the server only ever sees the name with
        // the plus sign.
        File(root, "Album One/track 1.wav").renameTo(File(root, "Album One/track+1.wav"))
        val server = WebDavStandIn(root, "user", "secret", false)
        try {
            // This test skips the config checks and saves the storage directly. It only exercises
            // how a plus sign in an href is listed and played.
            StorageManager.saveNetworkStorage(webDav(server) + ("name" to "NAS"))
            val dir = JSONObject().put("source", "webdav").put("identifier", StorageManager.getNetworkStorages().last()["identifier"])
                .put("path", "/Album One").put("name", "Album One").put("isDirectory", true)
            val tracks = app.list(dir)
            assertEquals(listOf("track+1.wav"), tracks.map { it.getString("name") })
            assertArrayEquals(File(root, "Album One/track+1.wav").readBytes(), app.play(tracks[0]).readBytes())
        } finally {
            server.stop()
        }
    }

    @Test
    fun ftp() {
        val server = FtpTestServer(root, "user", "secret")
        try {
            runJobs(ftp("ftp", server), mapOf("hostAddress" to "nohost.invalid"))
            // Testing the config leaves no control connection open on the server.
            app.await("closed FTP sessions") { server.openSessions().takeIf { it == 0 } }
        } finally {
            server.stop()
        }
    }

    @Test
    fun ftpsTls() {
        val server = FtpTestServer(root, "user", "secret", tls = true)
        try {
            runJobs(ftp("ftpsTLS", server), mapOf("hostAddress" to "nohost.invalid"))
        } finally {
            server.stop()
        }
    }
}
