package library

import android.net.Uri
import me.tortalor.capricciolib.audio.AudioPlayer
import me.tortalor.capricciolib.library.LibraryArtworkContentProvider
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import settings.SettingsManager
import start.StartSession
import java.io.File
import java.io.FileNotFoundException

/**
 * The library jobs run from the program's start over a stand-in media store holding its three
 * sample songs: Alpha (Ann, Blue, Jazz, track 1), Bravo (Ann, Blue, Jazz, track 2, with art) and
 * Charlie (Bob, Red, Rock, with art).
 */
@RunWith(RobolectricTestRunner::class)
class LibraryTest {
    private val session = StartSession(print = false, settleMs = 100)
    private val app get() = RuntimeEnvironment.getApplication()
    private val music get() = File(app.filesDir, "testmedia/Music")

    @Before
    fun setUp() {
        // The library is a process-wide object: a database opened by an earlier test is let go.
        LibraryManager.database = null
        LibraryManager.ready = false
        session.start()
        // The scan at initializeFinal reads this media store.
        MediaStoreStandIn.writeSamples(music.parentFile!!)
        MediaStoreStandIn.install(music.parentFile!!)
        session.run("call activity initializeFinal {}")
        session.settle(1000)
        rescan()
    }

    @After
    fun tearDown() {
        for (key in listOf("explorerSortingOrderSongs", "explorerSortingOrderAlbums", "explorerSortingOrderGenres")) {
            SettingsManager.setValue("basic", key, null)
        }
        runCatching { session.controller.pause().stop().destroy() }
    }

    private fun printed() = synchronized(session.out) { session.out.map { JSONObject(it) } }

    private fun events(channel: String) = printed()
        .filter { it.optString("event") == channel }.map { it.get("data") }

    /** Restarts the scan and waits for its events: stopped (false), updating, done (false). */
    private fun rescan() {
        synchronized(session.out) { session.out.clear() }
        session.run("call library restartLibraryUpdate")
        repeat(100) {
            val status = events("library/event").map { (it as JSONObject).getBoolean("isUpdating") }
            val stopped = status.indexOf(false)
            val updating = if (stopped < 0) -1 else status.subList(stopped, status.size).indexOf(true)
            if (updating >= 0 && status.subList(stopped + updating, status.size).contains(false)) return
            session.settle(100)
        }
        throw AssertionError("scan did not finish: ${session.out}")
    }

    private fun call(method: String, args: String = "{}"): Any? {
        synchronized(session.out) { session.out.clear() }
        session.run("call library $method $args")
        repeat(50) {
            printed().firstOrNull { it.optString("call") == "library.$method" }
                ?.let { return it.get("reply") }
            session.settle(100)
        }
        throw AssertionError("no reply to $method: ${session.out}")
    }

    private fun names(reply: Any?, key: String = "name") =
        (reply as JSONArray).let { a -> (0 until a.length()).map { a.getJSONObject(it).optString(key) } }

    private fun songId(name: String) = (call("getSongList") as JSONArray).let { a ->
        (0 until a.length()).map { a.getJSONObject(it) }.first { it.getString("name") == name }.getInt("songId")
    }

    @Test
    fun scanAddsTaggedSongsRemovesMissingOnesAndReportsStatus() {
        val songs = call("getSongList") as JSONArray
        assertEquals(listOf("Alpha", "Bravo", "Charlie"), names(songs))
        val alpha = songs.getJSONObject(0)
        assertEquals("Ann", alpha.getString("artistName"))
        assertEquals("Blue", alpha.getString("albumName"))
        assertEquals("Jazz", alpha.getString("genreName"))
        assertEquals("mediastore", alpha.getString("fileSource"))
        assertEquals("a.flac", alpha.getString("fileName"))
        assertEquals("Blue", alpha.getString("fileParentName"))

        File(music, "Red/c.flac").delete()
        MediaStoreStandIn.writeSong(File(music, "Red/d.flac"), "Delta", "Bob", "Red", "Rock")
        rescan()
        assertEquals(listOf("Alpha", "Bravo", "Delta"), names(call("getSongList")))

        synchronized(session.out) { session.out.clear() }
        session.run("call library notifyLibraryStatus")
        assertEquals(listOf(false), events("library/event").map { (it as JSONObject).getBoolean("isUpdating") })
    }

    @Test
    fun listsFollowTheSortSettingsAndNarrowByAlbumArtistAndGenre() {
        SettingsManager.setValue("basic", "explorerSortingOrderSongs", "descending")
        assertEquals(listOf("Charlie", "Bravo", "Alpha"), names(call("getSongList")))
        SettingsManager.setValue("basic", "explorerSortingOrderAlbums", "descending")
        assertEquals(listOf("Red", "Blue"), names(call("getAlbumList"), "albumName"))
        assertEquals(listOf("Ann", "Bob"), names(call("getArtistList"), "artistName"))
        SettingsManager.setValue("basic", "explorerSortingOrderGenres", "descending")
        assertEquals(listOf("Rock", "Jazz"), names(call("getGenreList"), "genreName"))

        assertEquals(listOf("Alpha", "Bravo"), names(call("getAlbumSongList", """{"albumName":"Blue"}""")))
        assertEquals(listOf("Charlie"), names(call("getArtistSongList", """{"artistName":"Bob"}""")))
        assertEquals(listOf("Blue"), names(call("getArtistAlbumList", """{"artistName":"Ann"}"""), "albumName"))
        assertEquals(listOf("Alpha", "Bravo"), names(call("getGenreSongList", """{"genreName":"Jazz"}""")))
        assertEquals(listOf("Red"), names(call("getGenreAlbumList", """{"genreName":"Rock"}"""), "albumName"))
    }

    @Test
    fun artworkComesAsThumbnailOrFullArtAndFromTheProvider() {
        Robolectric.setupContentProvider(LibraryArtworkContentProvider::class.java, LibraryArtworkContentProvider.AUTHORITY)
        val thumbnail = (call("getAlbumArtwork", """{"albumName":"Blue"}""") as JSONObject).getInt("bytes")
        val full = (call("getAlbumArtwork", """{"albumName":"Blue","highResolution":true}""") as JSONObject).getInt("bytes")
        assertTrue(thumbnail > 0)
        assertNotEquals(thumbnail, full)
        assertEquals(JSONObject.NULL, call("getSongArtwork", """{"songId":${songId("Alpha")}}"""))
        assertTrue(call("getArtistArtwork", """{"artistName":"Bob"}""") is JSONObject)
        assertTrue(call("getGenreArtwork", """{"genreName":"Rock","highResolution":true}""") is JSONObject)

        // Left open: closing a descriptor in Robolectric needs java.io opened to it (--add-opens).
        fun read(uri: Uri) = app.contentResolver.openInputStream(uri)!!.readBytes()
        assertEquals(thumbnail, read(LibraryArtworkContentProvider.createAlbumArtworkUri("Blue", null)).size)
        assertTrue(read(LibraryArtworkContentProvider.createSongArtworkUri(songId("Charlie"))).isNotEmpty())
        assertTrue(read(LibraryArtworkContentProvider.createArtistArtworkUri("Ann")).isNotEmpty())
        assertTrue(read(LibraryArtworkContentProvider.createGenreArtworkUri("Rock")).isNotEmpty())
        try {
            read(LibraryArtworkContentProvider.createArtistArtworkUri("Nobody"))
            throw AssertionError("artwork of an unknown artist")
        } catch (_: FileNotFoundException) {
        }
    }

    @Test
    fun playJobsPlayFromTheChosenSongOrAppend() {
        fun queue() = AudioPlayer.playlist.getItemMaps().map { ((it["dbInfo"] as Map<*, *>)["name"]) }
        fun job(method: String, args: String) {
            val jobId = call(method, args) as Int
            repeat(50) {
                if (events("activity/job").any { (it as JSONObject).optString("type") == "finished" && it.getInt("jobId") == jobId }) return
                session.settle(100)
            }
            throw AssertionError("$method did not finish: ${session.out}")
        }

        job("startPlayOrAppendAlbumItemsJob", """{"list":[{"albumName":"Blue"}],"item":{"songId":${songId("Bravo")}}}""")
        assertEquals(listOf("Alpha", "Bravo"), queue())
        assertEquals(1, AudioPlayer.playlist.currentIndex)
        job("startPlayOrAppendGenreItemsJob", """{"list":[{"genreName":"Rock"}],"isAppend":true}""")
        assertEquals(listOf("Alpha", "Bravo", "Charlie"), queue())
        job("startPlayOrAppendArtistItemsJob", """{"list":[{"artistName":"Bob"}]}""")
        assertEquals(listOf("Charlie"), queue())
        job("startPlayOrAppendSongItemsJob", """{"list":[{"songId":${songId("Alpha")},"name":"Alpha"}],"isAppend":true,"appendTarget":{"type":"nowPlayingList"}}""")
        assertEquals(listOf("Charlie", "Alpha"), queue())
    }
}
