/*
 * Builds a small library through the app's own channel calls and checks what a media2 MediaBrowser
 * sees and plays through AudioMediaLibraryService. setUp resets the process-wide library, starts
 * the session, installs sample songs and waits for the scan at start to settle. It then makes a
 * playlist, two URL entries and a favorite folder. Only after that are the service and the browser
 * created, so the service already sees all of that data. The call and job helpers send commands
 * through session.run and poll the session's printed JSON lines, while played polls AudioPlayer's
 * queue. The three tests cover tree listing, playFromMediaId for each kind of node, and
 * playFromSearch.
 */
package me.tortalor.capricciolib.audio

import android.content.ComponentName
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import androidx.media2.common.MediaItem
import androidx.media2.common.MediaMetadata
import androidx.media2.session.LibraryResult
import androidx.media2.session.MediaBrowser
import androidx.media2.session.SessionResult
import androidx.media2.session.SessionToken
import com.google.common.util.concurrent.ListenableFuture
import file.DocumentTreeStandIn
import file.StorageManager
import library.LibraryManager
import library.MediaStoreStandIn
import me.tortalor.capricciolib.audio.AudioSyncUtil.PlaybackState
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import start.StartSession
import java.io.File
import java.nio.file.Files
import java.util.concurrent.TimeUnit

/**
 * The library tree as a controller (Android Auto) browses it through AudioMediaLibraryService,
 * and what it plays from a media id or a search. The library holds the stand-in media store's
 * sample songs: Alpha, Bravo (Ann, Blue, Jazz) and Charlie (Bob, Red, Rock). A playlist, a
 * URL streaming list and a favorite document-tree folder are made as the app makes them.
 */
@RunWith(RobolectricTestRunner::class)
class SessionBrowseTest {
    /**
     * JUnit builds a new instance of this class for each test method, so each test gets a new
     * session; its out list holds the printed JSON lines that call and job read back.
     */
    private val session = StartSession(print = false, settleMs = 100)
    /**
     * Built last in setUp, after every library entry it is expected to list already exists.
     */
    private lateinit var browser: MediaBrowser

    @Before
    fun setUp() {
        // The library is a process-wide object: a database opened by an earlier test is let go.
        LibraryManager.database = null
        // Cleared together with the database so no state from a previous test carries over into
        // this start.
        LibraryManager.ready = false
        session.start()
        // The sample songs are written under filesDir/testmedia and installed as the media store's
        // content before initializeFinal, so the scan at start finds exactly these three songs.
        val music = File(session.application.filesDir, "testmedia")
        MediaStoreStandIn.writeSamples(music)
        MediaStoreStandIn.install(music)
        session.run("call activity initializeFinal {}")
        // Must come before any use of songId, which needs the scanned songs in the list.
        waitForLibrary()

        // The file channel's reply to createPlaylist is the new playlist's id, read here as an
        // Int.
        val playlistId = call("createPlaylist", """{"name":"P"}""", "file") as Int
        // Appends Charlie, then Alpha, to playlist P; this order is the one /userPlaylists/P must
        // list.
        job("startPlayOrAppendSongItemsJob", """{"list":[{"songId":${songId("Charlie")}},{"songId":${songId("Alpha")}}],""" +
            """"isAppend":true,"appendTarget":{"type":"playlist","playlistId":$playlistId}}""")
        // The URL streaming list is a file the Dart side keeps; no channel writes it.
        while (StorageManager.getStorageList().isNotEmpty()) StorageManager.removeStorageAt(0)
        // Saved in the order r1, r2, which is the order /urlStreamingList is expected to show.
        StorageManager.saveStorageConfig(null, mapOf("name" to "r1", "url" to "https://app-site.example/1"))
        StorageManager.saveStorageConfig(null, mapOf("name" to "r2", "url" to "https://app-site.example/2"))
        val tree = Files.createTempDirectory("docs").toFile()
        // x and y sit directly in music and z in music/sub, so the folder lists the sub-folder
        // first and then its own two files.
        MediaStoreStandIn.writeSong(File(tree, "music/x.flac"), "X", "Cy", "Folder", "Pop")
        MediaStoreStandIn.writeSong(File(tree, "music/y.flac"), "Y", "Cy", "Folder", "Pop")
        MediaStoreStandIn.writeSong(File(tree, "music/sub/z.flac"), "Z", "Cy", "Folder", "Pop")
        DocumentTreeStandIn.install(tree)
        // The name given here, music, is the title the favorite gets under /storages.
        call("appendFavorite", """{"source":"mediastore","identifier":"","path":"${DocumentTreeStandIn.treeUri("music")}","name":"music"}""", "file")

        val app = session.application
        // The service must exist before the browser connects, because the browser's token names
        // this service class.
        Robolectric.buildService(AudioMediaLibraryService::class.java).create()
        browser = MediaBrowser.Builder(app)
            .setSessionToken(SessionToken(app, ComponentName(app, AudioMediaLibraryService::class.java)))
            .build()
    }

    @After
    fun tearDown() {
        // Wrapped in runCatching so an error while pausing, stopping or destroying the controller
        // cannot hide the test's own result.
        runCatching { session.controller.pause().stop().destroy() }
    }

    /**
     * Takes the same lock that call uses to clear out, then parses every printed line as a
     * JSONObject.
     */
    private fun printed() = synchronized(session.out) { session.out.map { JSONObject(it) } }

    /**
     * Returns the reply field of the first printed line whose call is "channel.method". It polls
     * 50 times with a 100 ms settle between tries, about 5 s in all, and throws if no reply
     * arrives. out is cleared first, so a reply left from an earlier identical call is never
     * matched.
     */
    private fun call(method: String, args: String = "{}", channel: String = "library"): Any? {
        synchronized(session.out) { session.out.clear() }
        session.run("call $channel $method $args")
        repeat(50) {
            printed().firstOrNull { it.optString("call") == "$channel.$method" }?.let { return it.get("reply") }
            session.settle(100)
        }
        throw AssertionError("no reply to $method: ${session.out}")
    }

    /**
     * The starting call's reply is the job id. The helper then waits for an activity/job event
     * that has this jobId and type finished. The match uses opt with equals, so the event's jobId
     * must be the same type as the reply.
     */
    private fun job(method: String, args: String) {
        val jobId = call(method, args)
        repeat(50) {
            if (printed().any { it.optString("event") == "activity/job" &&
                    it.getJSONObject("data").opt("jobId") == jobId && it.getJSONObject("data").optString("type") == "finished" }) return
            session.settle(100)
        }
        throw AssertionError("$method did not finish: ${session.out}")
    }

    /** As LibraryTest: the scan at start is done when the songs are in and it no longer updates. */
    private fun waitForLibrary() {
        // Up to 100 rounds of 100 ms. A round passes only once all three songs are listed and a
        // fresh status shows exactly one library event, with isUpdating false.
        repeat(100) {
            if ((call("getSongList") as JSONArray).length() == 3) {
                // Because call clears out first, only the events printed from this call on are
                // checked below.
                call("notifyLibraryStatus")
                if (printed().filter { it.optString("event") == "library/event" }
                        .map { it.getJSONObject("data").getBoolean("isUpdating") } == listOf(false)) return
            }
            session.settle(100)
        }
        throw AssertionError("the scan at start did not finish: ${session.out}")
    }

    /**
     * Reads the whole song list again on each use; first throws if no song has exactly this name.
     */
    private fun songId(name: String) = (call("getSongList") as JSONArray).let { a ->
        (0 until a.length()).map { a.getJSONObject(it) }.first { it.getString("name") == name }.getInt("songId")
    }

    private fun <T> await(future: ListenableFuture<T>): T {
        // The main looper must run before the future can complete; get then waits at most 5 s and
        // throws a TimeoutException after that.
        session.settle()
        return future.get(5, TimeUnit.SECONDS)
    }

    /**
     * Asks for page 0 with up to 100 items. The assertion message is the parent id, so a failure
     * names the node.
     */
    private fun children(parentId: String): List<MediaItem> =
        await(browser.getChildren(parentId, 0, 100, null)).also {
            assertEquals(parentId, LibraryResult.RESULT_SUCCESS, it.resultCode)
        }.mediaItems

    /**
     * An item without metadata throws here.
     */
    private fun title(item: MediaItem) = item.metadata!!.getString(MediaMetadata.METADATA_KEY_TITLE)

    private fun titles(parentId: String) = children(parentId).map { title(it) }

    /** The media id of the child of [parentId] titled [title]. */
    private fun id(parentId: String, title: String) = children(parentId).first { title(it) == title }.mediaId!!

    /** The queue's titles and the current item's title, once the queue's current item is [current]. */
    private fun played(current: String): Pair<List<String?>, String?> {
        // A queue item's name comes from its database info, or from its file info when there is
        // none.
        fun name(item: AudioPlaylistItem) = item.dbInfo?.get("name") as String? ?: item.fileInfo?.get("name") as String?
        repeat(50) {
            val item = AudioPlayer.playlist.getCurrentItem()
            if (item != null && name(item) == current) {
                return AudioPlayer.playlist.getItemMaps().map { name(AudioPlaylistItem(it)) } to name(item)
            }
            session.settle(100)
        }
        // On timeout it returns the queue as it stands, so the caller's assertEquals shows what
        // actually played.
        return AudioPlayer.playlist.getItemMaps().map { name(AudioPlaylistItem(it)) } to
            AudioPlayer.playlist.getCurrentItem()?.let { name(it) }
    }

    /** As media2 hands a controller's playFromMediaId / playFromSearch to the session. */
    private fun setMediaUri(path: String, key: String, value: String, extras: Bundle? = null) {
        val uri = Uri.Builder().scheme("androidx").authority("media2-session").path(path)
            .appendQueryParameter(key, value).build()
        assertEquals(uri.toString(), SessionResult.RESULT_SUCCESS, await(browser.setMediaUri(uri, extras)).resultCode)
    }

    @Test
    fun everyNodeOfTheLibraryTreeListsItsChildren() {
        assertEquals("/", await(browser.getLibraryRoot(null)).mediaItem.mediaId)
        // The root has just two children, the library node and the storages node.
        assertEquals(listOf("/library", "/storages"), children("/").map { it.mediaId })
        assertEquals(listOf("/libraryAlbums", "/libraryArtists", "/libraryGenres", "/librarySongs", "/userPlaylists", "/urlStreamingList"),
            children("/library").map { it.mediaId })

        // Albums come back in name order, each one a node whose children are that album's songs.
        assertEquals(listOf("Blue", "Red"), titles("/libraryAlbums"))
        assertEquals(listOf("Alpha", "Bravo"), titles(id("/libraryAlbums", "Blue")))

        assertEquals(listOf("Ann", "Bob"), titles("/libraryArtists"))
        val ann = children(id("/libraryArtists", "Ann"))
        // An artist node lists a node of the artist's songs first and then the artist's albums,
        // here Blue.
        assertEquals("Blue", title(ann[1]))
        assertEquals(listOf("Alpha", "Bravo"), titles(ann[0].mediaId!!))

        assertEquals(listOf("Jazz", "Rock"), titles("/libraryGenres"))
        val rock = children(id("/libraryGenres", "Rock"))
        // A genre node has the same shape: a songs node first, then the genre's albums.
        assertEquals("Red", title(rock[1]))
        assertEquals(listOf("Charlie"), titles(rock[0].mediaId!!))

        assertEquals(listOf("Alpha", "Bravo", "Charlie"), titles("/librarySongs"))
        assertEquals(listOf("P"), titles("/userPlaylists"))
        assertEquals(listOf("Charlie", "Alpha"), titles(id("/userPlaylists", "P")))
        assertEquals(listOf("r1", "r2"), titles("/urlStreamingList"))

        assertEquals(listOf("music"), titles("/storages"))
        val folder = id("/storages", "music")
        // The sub-folder is listed before the folder's files.
        assertEquals(listOf("sub", "x.flac", "y.flac"), titles(folder))
        assertEquals(listOf("z.flac"), titles(id(folder, "sub")))
    }

    @Test
    fun eachKindOfMediaIdPlaysItsItem() {
        fun play(id: String) = setMediaUri("playFromMediaId", "id", id)

        // A song played from an album queues the whole album, with the chosen song as current.
        play(id(id("/libraryAlbums", "Blue"), "Bravo"))
        assertEquals(listOf("Alpha", "Bravo") to "Bravo", played("Bravo"))
        play(id(children(id("/libraryArtists", "Bob"))[0].mediaId!!, "Charlie"))
        assertEquals(listOf("Charlie") to "Charlie", played("Charlie"))
        play(id(children(id("/libraryGenres", "Jazz"))[0].mediaId!!, "Alpha"))
        assertEquals(listOf("Alpha", "Bravo") to "Alpha", played("Alpha"))
        play(id("/librarySongs", "Charlie"))
        assertEquals(listOf("Alpha", "Bravo", "Charlie") to "Charlie", played("Charlie"))
        play(id(id("/userPlaylists", "P"), "Alpha"))
        assertEquals(listOf("Charlie", "Alpha") to "Alpha", played("Alpha"))
        // A URL entry queues only itself, not the rest of the list.
        play(id("/urlStreamingList", "r2"))
        assertEquals(listOf("r2") to "r2", played("r2"))
        play(id(id("/storages", "music"), "y.flac"))
        // The folder's own files, not those of its sub-folders.
        assertEquals(listOf("x.flac", "y.flac") to "y.flac", played("y.flac"))
    }

    @Test
    fun searchesPlayTheFocusedSongsAndAnEmptyQueryResumes() {
        fun search(query: String, focus: String? = null, key: String? = null) =
            setMediaUri("playFromSearch", "query", query, Bundle().apply {
                if (focus != null) putString(MediaStore.EXTRA_MEDIA_FOCUS, focus)
                if (key != null) putString(key, query)
            })

        // With artist focus, Bob's only song, Charlie, is queued.
        search("Bob", MediaStore.Audio.Artists.ENTRY_CONTENT_TYPE, MediaStore.EXTRA_MEDIA_ARTIST)
        assertEquals(listOf("Charlie") to "Charlie", played("Charlie"))
        search("Jazz", MediaStore.Audio.Genres.ENTRY_CONTENT_TYPE, MediaStore.EXTRA_MEDIA_GENRE)
        assertEquals(listOf("Alpha", "Bravo") to "Alpha", played("Alpha"))
        search("Red", MediaStore.Audio.Albums.ENTRY_CONTENT_TYPE, MediaStore.EXTRA_MEDIA_ALBUM)
        assertEquals(listOf("Charlie") to "Charlie", played("Charlie"))
        // With no focus, "rav" matches inside the title Bravo, and only that song is queued.
        search("rav")
        assertEquals(listOf("Bravo") to "Bravo", played("Bravo"))

        AudioPlayer.pause(true)
        session.settle()
        // "Play music" with nothing named: the query is empty.
        search("")
        // An empty query resumes the paused queue instead of replacing it.
        session.settle()
        assertEquals(PlaybackState.Playing, AudioPlayer.playbackState)
        // The queue and its current item are the ones the previous search left.
        assertEquals(listOf("Bravo") to "Bravo", played("Bravo"))
    }
}
