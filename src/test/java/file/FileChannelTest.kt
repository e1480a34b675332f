package file

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import android.os.Looper
import android.os.ParcelFileDescriptor
import favorite.FavoriteManager
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.runBlocking
import library.MediaStoreStandIn
import me.tortalor.capricciolib.audio.AudioPlayer
import me.tortalor.capricciolib.audio.AudioPlaylistItem
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import playlist.PlaylistRepository
import servers.FtpTestServer
import settings.SettingsManager
import start.StartSession
import java.io.File
import kotlin.concurrent.thread
import java.nio.file.Files

/** The file channel's jobs, called as Dart calls them once the app has started. */
@RunWith(RobolectricTestRunner::class)
class FileChannelTest {
    /** Serves the app's files folder under content://test.files/<name>. */
    class TestFiles : ContentProvider() {
        override fun onCreate() = true
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
            ParcelFileDescriptor.open(File(context!!.filesDir, uri.lastPathSegment!!), ParcelFileDescriptor.MODE_READ_ONLY)
        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?): Cursor? = null
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    }

    private val session = StartSession(print = false, settleMs = 500)

    @After
    fun tearDown() {
        runCatching { session.controller.pause().stop().destroy() }
    }

    /** The app as Dart starts it: the activity, then initializeFinal, which registers the channels. */
    private fun start() {
        session.start()
        session.run("call activity initializeFinal {}")
        session.run("wait 1500")
    }

    private fun call(method: String, args: String = "{}"): Any? {
        session.run("call file $method $args")
        val line = session.out.map { JSONObject(it) }.last { it.optString("call") == "file.$method" }
        return line.opt("reply")
    }

    private fun finishedItems(jobId: Any?): Int = session.out.map { JSONObject(it) }
        .last { it.optString("event") == "activity/job" && it.getJSONObject("data").opt("jobId") == jobId &&
            it.getJSONObject("data").optString("type") == "finished" }
        .getJSONObject("data").getJSONObject("info").getInt("numItems")

    private fun item(name: String) = """{"fileInfo":{"source":"mediastore","path":"content://test.files/$name","name":"$name","isDirectory":false}}"""

    @Test
    fun playlistsAreCreatedRenamedMovedAndDeleted() {
        start()
        val a = call("createPlaylist", """{"name":"A"}""")
        val b = call("createPlaylist", """{"name":"B"}""")
        call("renamePlaylist", """{"playlistId":$a,"name":"A2"}""")
        call("movePlaylist", """{"from":1,"to":0}""")
        assertEquals(listOf("B", "A2"), PlaylistRepository.getPlaylists().map { it.name })
        call("deletePlaylist", """{"playlistId":$b}""")
        assertEquals(listOf("A2"), PlaylistRepository.getPlaylists().map { it.name })
    }

    @Test
    fun playlistItemsAreAppendedListedMovedDeletedAndPlayed() {
        start()
        val id = call("createPlaylist", """{"name":"P"}""")
        val items = listOf("a.wav", "b.wav", "c.wav").joinToString(",") { """{"playlistInfo":${item(it)}}""" }
        val job = call("startPlayOrAppendPlaylistItemsJob",
            """{"list":[$items],"isAppend":true,"appendTarget":{"type":"playlist","playlistId":$id}}""")
        assertEquals(3, finishedItems(job))
        val listed = call("getPlaylistItemList", """{"playlistId":$id}""") as org.json.JSONArray
        val first = listed.getJSONObject(0).getInt("playlistItemId")
        call("movePlaylistItem", """{"playlistId":$id,"from":0,"to":2}""")
        call("deletePlaylistItems", """{"playlistItemIds":[$first]}""")
        assertEquals(listOf("b.wav", "c.wav"), PlaylistRepository.getPlaylistItems(id as Int).map {
            ((it["playlistInfo"] as Map<*, *>)["fileInfo"] as Map<*, *>)["name"]
        })

        val before = AudioPlayer.playlist.getSize()
        val played = call("startPlayOrAppendPlaylistsJob", """{"list":[{"playlistId":$id,"name":"P"}],"isAppend":true}""")
        assertEquals(2, finishedItems(played))
        assertEquals(before + 2, AudioPlayer.playlist.getSize())
    }

    @Test
    fun favoritesAreAppendedCheckedMovedAndDeleted() {
        start()
        val key = """"source":"mediastore","identifier":"","path":"content://test.files/tree/"""
        val a = call("appendFavorite", """{$key/a","name":"A"}""")
        val b = call("appendFavorite", """{$key/b","name":"B"}""")
        assertEquals(true, call("hasFavorite", """{$key/a"}"""))
        call("moveFavorite", """{"fromId":$b,"toId":$a}""")
        assertEquals(listOf("B", "A"), FavoriteManager.getFavorites().map { it.name })
        call("deleteFavorite", """{$key/a"}""")
        assertEquals(false, call("hasFavorite", """{$key/a"}"""))
        call("deleteFavorite", """{"favoriteId":$b}""")
        assertEquals(emptyList<String>(), FavoriteManager.getFavorites().map { it.name })
    }

    @Test
    fun cueSheetTracksAreReadAndPlayed() {
        start()
        Robolectric.setupContentProvider(TestFiles::class.java, "test.files")
        File(RuntimeEnvironment.getApplication().filesDir, "album.cue").writeText(
            "PERFORMER \"Band\"\nTITLE \"Album\"\nFILE \"album.wav\" WAVE\n" +
                "  TRACK 01 AUDIO\n    TITLE \"One\"\n    INDEX 01 00:00:00\n" +
                "  TRACK 02 AUDIO\n    TITLE \"Two\"\n    INDEX 00 03:24:00\n    INDEX 01 03:25:30\n"
        )
        val reply = call("getFilePlaylistItemList", """{"file":{"source":"mediastore","isDirectory":false,"name":"album.cue",
            "path":"content://test.files/album.cue","parentName":"files","parentPath":"content://test.files/dir"}}""".replace("\n", "")) as JSONObject
        val tracks = reply.getJSONArray("list")
        assertEquals(2, tracks.length())
        val two = tracks.getJSONObject(1)
        assertEquals("Two", two.getJSONObject("tagInfo").getString("title"))
        assertEquals("Album", two.getJSONObject("tagInfo").getString("albumTitle"))
        assertEquals(205.4, two.getJSONObject("fileInfo").getDouble("audioStartOffset"), 1e-9)
        assertEquals(204.0, tracks.getJSONObject(0).getJSONObject("fileInfo").getDouble("audioEndOffset"), 1e-9)

        val id = call("createPlaylist", """{"name":"Cue"}""")
        val job = call("startPlayOrAppendFilePlaylistItemsJob",
            """{"list":$tracks,"trackNumber":"2","isAppend":true,"appendTarget":{"type":"playlist","playlistId":$id}}""")
        assertEquals(2, finishedItems(job))
        assertEquals(2, PlaylistRepository.getPlaylistItems(id as Int).size)
    }

    @Test
    fun nowPlayingAndDirectoryItemsAreAppended() {
        start()
        val before = AudioPlayer.playlist.getSize()
        val nowPlaying = call("startPlayOrAppendNowPlayingListItemsJob",
            """{"list":[${item("a.wav").dropLast(1)},"longIdentifier":5000000000}],"nowPlayingItemId":5000000000,"isAppend":true}""")
        assertEquals(1, finishedItems(nowPlaying))
        val directory = call("startPlayOrAppendDirectoryItemsJob",
            """{"list":[{"source":"mediastore","path":"content://test.files/b.wav","name":"b.wav","isDirectory":false}],"isAppend":true}""")
        assertEquals(1, finishedItems(directory))
        assertEquals(before + 2, AudioPlayer.playlist.getSize())

        // A folder played recursively (through its folders) queues the files of a nested folder too.
        val root = Files.createTempDirectory("music").toFile()
        listOf("a.wav", "sub/b.wav", "sub/deeper/c.wav", "notes.txt").forEach { File(root, it).apply { parentFile!!.mkdirs() }.writeText("x") }
        val recursive = call("startPlayOrAppendDirectoryItemsJob", """{"list":[{"source":"local","path":"${root.absolutePath}",
            "name":"music","isDirectory":true}],"recursive":true,"playThrough":true,"isAppend":true}""".replace("\n", ""))
        assertEquals(3, finishedItems(recursive))
        assertEquals(listOf("a.wav", "b.wav", "c.wav"), (before + 2 until AudioPlayer.playlist.getSize())
            .map { AudioPlaylistItem(AudioPlayer.playlist.items[it]).fileInfo?.get("name") }.sortedBy { it.toString() })
    }

    @Test
    fun tagCacheAndItsArtworkComeBack() {
        start()
        val song = MediaStoreStandIn.writeSong(File(RuntimeEnvironment.getApplication().filesDir, "t.flac"),
            "Tune", "Ann", "Blue", "Jazz", 1, art = 40)
        val key = """"source":"local","identifier":"","path":"${song.absolutePath}","fileId":"""""
        call("startPlayOrAppendDirectoryItemsJob", """{"list":[{$key,"name":"t.flac","isDirectory":false}],"isAppend":false}""")
        session.run("media play []")
        // Tags read on play go into the tag cache in the background.
        var tags = call("getTagCache", "{$key}")
        repeat(50) { if (tags !is JSONObject) tags = call("getTagCache", "{$key}") }
        tags as JSONObject
        assertEquals(listOf("Tune", "Ann", "Blue"), listOf("name", "artistName", "albumName").map { tags.getString(it) })
        val artwork = call("getTagCacheArtwork", """{"tagCacheId":${tags.getInt("tagCacheId")}}""") as JSONObject
        // The artwork comes only by its own call (the tags leave it out).
        assertTrue(artwork.getInt("bytes") > 0)
    }

    @Test
    fun networkStorageConfigIsTested() {
        start()
        val server = FtpTestServer(Files.createTempDirectory("ftp").toFile(), "user", "secret")
        try {
            val config = """{"source":"ftp","hostAddress":"127.0.0.1","port":${server.port},"username":"user","password":"secret"}"""
            session.run("call file testNetworkStorageConfig {\"config\":$config}")
            session.run("wait 3000")
            val line = session.out.map { JSONObject(it) }.last { it.optString("call") == "file.testNetworkStorageConfig" }
            assertEquals("", line.getJSONObject("reply").getString("error"))
        } finally {
            server.stop()
        }
        // A config refused at once, from the background work, is answered on the main thread too.
        var replyThread: Thread? = null
        val result = object : MethodChannel.Result {
            override fun success(result: Any?) { replyThread = Thread.currentThread() }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {}
            override fun notImplemented() {}
        }
        thread { runBlocking { FileFlutterChannel.TestNetworkStorageConfig(mapOf("source" to "none"), FileFlutterChannel(), result).run() } }.join()
        session.settle()
        assertEquals(Looper.getMainLooper().thread, replyThread)
    }

    @Test
    fun storageManagerKeepsGrantsStoragesUrlListAndBrowseTabs() {
        start()
        StorageManager.grantLocalStorage("Music", Uri.parse("content://test.files/tree/music"))
        assertEquals(listOf(mapOf("source" to "mediastore", "isDirectory" to true, "name" to "Music",
            "path" to "content://test.files/tree/music")), StorageManager.getGrantedLocalStorages())
        StorageManager.revokeLocalStorage("Music", "content://test.files/tree/music")
        assertEquals(0, StorageManager.getGrantedLocalStorages().size)

        StorageManager.saveNetworkStorage(mapOf("source" to "ftp", "name" to "NAS", "hostAddress" to "127.0.0.1"))
        val identifier = StorageManager.getNetworkStorages().single()["identifier"] as String
        assertEquals("127.0.0.1", StorageManager.getNetworkStorage(identifier)["hostAddress"])
        StorageManager.removeNetworkStorage(identifier)
        assertEquals(0, StorageManager.getNetworkStorages().size)

        // Another test of this class may have left entries in the list: these go after them.
        val n = generateSequence(0) { it + 1 }.takeWhile { StorageManager.getStorageAt(it) != null }.count()
        StorageManager.saveStorageConfig(null, mapOf("name" to "r1", "url" to "https://app-site.example/1"))
        StorageManager.saveStorageConfig(null, mapOf("name" to "r2", "url" to "https://app-site.example/2"))
        StorageManager.removeStorageAt(n)
        assertEquals("r2", StorageManager.getStorageAt(n)?.get("name"))

        StorageManager.resetBrowseTabs()
        assertEquals(0, StorageManager.addBrowseTab(listOf(mapOf("routeType" to "home"))))
        assertEquals(1, StorageManager.addBrowseTab(listOf(mapOf("routeType" to "libraryAlbums"))))
        StorageManager.moveBrowseTab(0, 1)
        assertEquals("libraryAlbums", StorageManager.getBrowseTabContents(0).single()["routeType"])
        assertEquals(n + 1, StorageManager.getStorageList().size)
    }

    @Test
    fun treeFoldersAreListedCreatedAndRenamed() {
        start()
        val root = Files.createTempDirectory("docs").toFile()
        listOf("music/sub/x.wav", "music/b.wav", "music/a.wav", "music/.hidden.wav", "music/notes.txt")
            .forEach { File(root, it).apply { parentFile!!.mkdirs() }.writeText("x") }
        DocumentTreeStandIn.install(root)
        val tree = """{"source":"mediastore","isDirectory":true,"name":"music","path":"${DocumentTreeStandIn.treeUri("music")}"}"""
        fun list(file: String) = call("getDirectoryList", """{"file":$file}""") as JSONObject
        fun names(file: String) = list(file).getJSONArray("list").let { a -> (0 until a.length()).map { a.getJSONObject(it).getString("name") } }
        assertEquals(listOf("sub", "a.wav", "b.wav"), names(tree))
        SettingsManager.setValue("basic", "showHiddenFiles", true)
        SettingsManager.setValue("basic", "showAllTypesOfFiles", true)
        SettingsManager.setValue("basic", "explorerSortingOrderFolders", "descending")
        assertEquals(listOf("sub", "notes.txt", "b.wav", "a.wav", ".hidden.wav"), names(tree))
        // The bundled assets are played one by one; their folders answer that they cannot be listed.
        assertEquals("listingNotSupported", list("""{"source":"asset","isDirectory":true,"path":"flutter_assets/assets/sounds/Samples"}""").getString("error"))

        assertEquals("", (call("createDirectory", """{"file":$tree,"name":"new"}""") as JSONObject).getString("error"))
        assertTrue(File(root, "music/new").isDirectory)
        val a = list(tree).getJSONArray("list").getJSONObject(4)
        assertEquals("", (call("renameFile", """{"file":$a,"newName":"c.wav"}""") as JSONObject).getString("error"))
        assertTrue(File(root, "music/c.wav").exists() && !File(root, "music/a.wav").exists())
    }

    @Test
    fun urlStreamingItemsAreAppendedAndPlayed() {
        start()
        val before = AudioPlayer.playlist.getSize()
        val appended = call("startPlayOrAppendUrlStreamingItemsJob",
            """{"list":[{"name":"r1","url":"https://app-site.example/1"},{"name":"r2","url":"https://app-site.example/2"}],"isAppend":true}""")
        assertEquals(2, finishedItems(appended))
        assertEquals(before + 2, AudioPlayer.playlist.getSize())
        StorageManager.saveStorageConfig(null, mapOf("name" to "r3", "url" to "https://app-site.example/3"))
        val played = call("startPlayOrAppendUrlStreamingItemsJob", """{"playlistItemId":0,"isAppend":false}""")
        assertEquals(1, finishedItems(played))
        assertEquals(1, AudioPlayer.playlist.getSize())
        assertEquals("https://app-site.example/3", AudioPlayer.playlist.getCurrentItem()?.fileInfo?.get("path"))
    }
}
