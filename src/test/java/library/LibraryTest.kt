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
import playlist.PlaylistRepository
import settings.SettingsManager
import start.StartSession
import java.io.File
import java.io.FileNotFoundException
import kotlin.concurrent.thread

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
        // The scan at start runs before the library channel exists, so Dart, once listening,
        // asks for the status: the start is done when it holds the songs and is no longer updating.
        repeat(100) {
            // Polls up to 100 times at 100 ms each; call clears the output, so the events read
            // next are only those printed after the notifyLibraryStatus call.
            if ((call("getSongList") as JSONArray).length() == 3) {
                call("notifyLibraryStatus")
                // Done only when exactly one status event arrived and it is not updating; an
                // updating event, or none, means another round.
                if (events("library/event").map { (it as JSONObject).getBoolean("isUpdating") } == listOf(false)) return
            }
            session.settle(100)
        }
        // The printed output is included so a failure shows what the session did report.
        throw AssertionError("the scan at start did not finish: ${session.out}")
    }

    @After
    fun tearDown() {
        // Sort settings written by the sort test are set back to null so they do not carry into
        // the next test.
        for (key in listOf("explorerSortingOrderSongs", "explorerSortingOrderAlbums", "explorerSortingOrderArtists",
                "explorerSortingOrderGenres", "explorerSortingTargetSongs", "explorerSortingTargetAlbums")) {
            SettingsManager.setValue("basic", key, null)
        }
        runCatching { session.controller.pause().stop().destroy() }
    }

    /**
     * Copies the output under the list's lock, the same lock the helpers take to clear it; each
     * printed line must parse as one JSON object.
     */
    private fun printed() = synchronized(session.out) { session.out.map { JSONObject(it) } }

    /**
     * Keeps the lines whose "event" field equals the channel and returns their "data" values.
     */
    private fun events(channel: String) = printed()
        .filter { it.optString("event") == channel }.map { it.get("data") }

    /** Restarts the scan and waits for its events: stopped (false), updating, done (false). */
    private fun rescan() {
        // Cleared first so that only status events of this rescan are counted.
        synchronized(session.out) { session.out.clear() }
        session.run("call library restartLibraryUpdate")
        repeat(100) {
            val status = events("library/event").map { (it as JSONObject).getBoolean("isUpdating") }
            // Worked example: statuses [false, true, false] give stopped 0, then updating 1 within
            // the tail, and a false after it, so the rescan is finished. With [false, true] the
            // loop keeps waiting, and [true, false] has no updating event after the first false.
            val stopped = status.indexOf(false)
            val updating = if (stopped < 0) -1 else status.subList(stopped, status.size).indexOf(true)
            if (updating >= 0 && status.subList(stopped + updating, status.size).contains(false)) return
            session.settle(100)
        }
        throw AssertionError("scan did not finish: ${session.out}")
    }

    /**
     * Clears the output, sends "call <channel> <method> <args>" and waits up to 50 × 100 ms for
     * the line whose "call" equals "<channel>.<method>". It returns that line's "reply". Clearing
     * also drops any earlier events.
     */
    private fun call(method: String, args: String = "{}", channel: String = "library"): Any? {
        synchronized(session.out) { session.out.clear() }
        session.run("call $channel $method $args")
        repeat(50) {
            printed().firstOrNull { it.optString("call") == "$channel.$method" }
                ?.let { return it.get("reply") }
            session.settle(100)
        }
        throw AssertionError("no reply to $method: ${session.out}")
    }

    /**
     * optString gives an empty string where an entry lacks the key.
     */
    private fun names(reply: Any?, key: String = "name") =
        (reply as JSONArray).let { a -> (0 until a.length()).map { a.getJSONObject(it).optString(key) } }

    /**
     * first throws if no song of that name is listed.
     */
    private fun songId(name: String) = (call("getSongList") as JSONArray).let { a ->
        (0 until a.length()).map { a.getJSONObject(it) }.first { it.getString("name") == name }.getInt("songId")
    }

    @Test
    fun scanAddsTaggedSongsRemovesMissingOnesAndReportsStatus() {
        // The songs of the scan at initializeFinal.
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

        // After the rescan, the status asked for on its own is a single event that is not
        // updating.
        synchronized(session.out) { session.out.clear() }
        session.run("call library notifyLibraryStatus")
        assertEquals(listOf(false), events("library/event").map { (it as JSONObject).getBoolean("isUpdating") })
    }

    @Test
    fun scanUpdatesAChangedSongUnderItsId() {
        // The id is read before retagging so it can be compared with the id under the new name.
        val bravo = songId("Bravo")
        // Retagged by a tagger: same file (same media-store row), new tags, newer date modified.
        val file = MediaStoreStandIn.writeSong(File(music, "Blue/b.flac"), "Bravo Live", "Cy", "Blue", "Jazz", 2)
        file.setLastModified(System.currentTimeMillis() + 60_000)
        rescan()
        assertEquals(listOf("Alpha", "Bravo Live", "Charlie"), names(call("getSongList")))
        assertEquals(bravo, songId("Bravo Live"))
        // Ann stays listed through Alpha and Cy comes from the retagged song.
        assertEquals(listOf("Ann", "Bob", "Cy"), names(call("getArtistList"), "artistName"))
    }

    @Test
    fun listsFollowTheSortSettingsAndNarrowByAlbumArtistAndGenre() {
        // A fourth song whose name, album, artist and album artist each sort in another place.
        MediaStoreStandIn.writeSong(File(music, "Azure/d.flac"), "Delta", "Ann", "Azure", "Ambient", albumArtist = "Zed")
        rescan()
        /** Each sort target of [method] in ascending order; descending must give the reverse. */
        fun sorts(method: String, key: String, targetKey: String?, orderKey: String, orders: Map<String?, List<String>>) {
            // For each target, its setting is written (lists without a target key write none).
            // Descending must be the exact reverse of ascending, tied entries included.
            for ((target, ascending) in orders) {
                targetKey?.let { SettingsManager.setValue("basic", it, target) }
                for (order in listOf("ascending", "descending")) {
                    SettingsManager.setValue("basic", orderKey, order)
                    val expected = if (order == "ascending") ascending else ascending.reversed()
                    assertEquals("$method $target $order", expected, names(call(method), key))
                }
            }
        }
        // Worked orders: by album, Azure (Delta) comes before Blue (Alpha, Bravo) and Red
        // (Charlie). By artist, Ann (Alpha, Bravo, Delta) comes before Bob (Charlie).
        sorts("getSongList", "name", "explorerSortingTargetSongs", "explorerSortingOrderSongs", mapOf(
            "name" to listOf("Alpha", "Bravo", "Charlie", "Delta"),
            "albumName" to listOf("Delta", "Alpha", "Bravo", "Charlie"),
            "artistName" to listOf("Alpha", "Bravo", "Delta", "Charlie")))
        // Azure, whose album artist is Zed, sorts last when albums are ordered by album artist.
        sorts("getAlbumList", "albumName", "explorerSortingTargetAlbums", "explorerSortingOrderAlbums", mapOf(
            "albumName" to listOf("Azure", "Blue", "Red"),
            "albumArtistName" to listOf("Blue", "Red", "Azure")))
        sorts("getArtistList", "artistName", null, "explorerSortingOrderArtists", mapOf(null to listOf("Ann", "Bob")))
        sorts("getGenreList", "genreName", null, "explorerSortingOrderGenres", mapOf(null to listOf("Ambient", "Jazz", "Rock")))

        // An album can be asked for by its name alone.
        assertEquals(listOf("Alpha", "Bravo"), names(call("getAlbumSongList", """{"albumName":"Blue"}""")))
        // By the album's name alone, as a voice search for an album asks (off the main thread, as the database wants).
        var albumSongs: List<String>? = null
        thread { albumSongs = LibraryManager.getAlbumSongs("Blue").map { it.name } }.join()
        assertEquals(listOf("Alpha", "Bravo"), albumSongs)
        // Giving Zed as album artist narrows the Azure album to Delta.
        assertEquals(listOf("Delta"), names(call("getAlbumSongList", """{"albumName":"Azure","albumArtistName":"Zed"}""")))
        assertEquals(listOf("Charlie"), names(call("getArtistSongList", """{"artistName":"Bob"}""")))
        // Ann has songs on Azure (Delta) and Blue (Alpha, Bravo).
        assertEquals(listOf("Azure", "Blue"), names(call("getArtistAlbumList", """{"artistName":"Ann"}"""), "albumName"))
        assertEquals(listOf("Alpha", "Bravo"), names(call("getGenreSongList", """{"genreName":"Jazz"}""")))
        assertEquals(listOf("Red"), names(call("getGenreAlbumList", """{"genreName":"Rock"}"""), "albumName"))
    }

    @Test
    fun artworkComesAsThumbnailOrFullArtAndFromTheProvider() {
        // Registers the artwork provider so that its addresses resolve through the content
        // resolver further down.
        Robolectric.setupContentProvider(LibraryArtworkContentProvider::class.java, LibraryArtworkContentProvider.AUTHORITY)
        // Blue's art comes from Bravo's 300-pixel cover; the thumbnail and full art must differ in
        // byte count.
        val thumbnail = (call("getAlbumArtwork", """{"albumName":"Blue"}""") as JSONObject).getInt("bytes")
        val full = (call("getAlbumArtwork", """{"albumName":"Blue","highResolution":true}""") as JSONObject).getInt("bytes")
        assertTrue(thumbnail > 0)
        assertNotEquals(thumbnail, full)
        // Alpha was written without art, so its reply is JSON null.
        assertEquals(JSONObject.NULL, call("getSongArtwork", """{"songId":${songId("Alpha")}}"""))
        // Bob and Rock have only Charlie, whose cover is 40 pixels.
        for ((method, args) in listOf("getArtistArtwork" to """"artistName":"Bob"""", "getGenreArtwork" to """"genreName":"Rock"""")) {
            val small = (call(method, "{$args}") as JSONObject).getInt("bytes")
            assertTrue(small > 0)
            assertNotEquals(small, (call(method, """{$args,"highResolution":true}""") as JSONObject).getInt("bytes"))
        }

        // Left open: closing a descriptor in Robolectric needs java.io opened to it (--add-opens).
        fun read(uri: Uri) = app.contentResolver.openInputStream(uri)!!.readBytes()
        // The album address with a null second argument serves as many bytes as the default
        // thumbnail reply.
        assertEquals(thumbnail, read(LibraryArtworkContentProvider.createAlbumArtworkUri("Blue", null)).size)
        assertTrue(read(LibraryArtworkContentProvider.createSongArtworkUri(songId("Charlie"))).isNotEmpty())
        // Ann has artwork although Alpha has none, because Bravo, also by Ann, has a cover.
        assertTrue(read(LibraryArtworkContentProvider.createArtistArtworkUri("Ann")).isNotEmpty())
        assertTrue(read(LibraryArtworkContentProvider.createGenreArtworkUri("Rock")).isNotEmpty())
        // An artist with no songs must make openInputStream throw FileNotFoundException.
        try {
            read(LibraryArtworkContentProvider.createArtistArtworkUri("Nobody"))
            throw AssertionError("artwork of an unknown artist")
        } catch (_: FileNotFoundException) {
        }
    }

    @Test
    fun playJobsPlayFromTheChosenSongOrAppend() {
        // Names of the now-playing queue, taken from each item's dbInfo map.
        fun queue() = AudioPlayer.playlist.getItemMaps().map { ((it["dbInfo"] as Map<*, *>)["name"]) }
        /** Runs a job; its events must report the first item's name and the songs it took. */
        fun job(method: String, args: String, name: String, numItems: Int) {
            // The reply is a job id, and the job's events on activity/job are selected by it.
            // Their distinct types, in order of first appearance, must be started, progressChanged
            // and finished. The last event reports numItems.
            val jobId = call(method, args) as Int
            repeat(50) {
                val mine = events("activity/job").map { it as JSONObject }.filter { it.getInt("jobId") == jobId }
                if (mine.any { it.optString("type") == "finished" }) {
                    assertEquals(listOf("started", "progressChanged", "finished"), mine.map { it.getString("type") }.distinct())
                    assertEquals(name, mine.first { it.getString("type") == "progressChanged" }.getJSONObject("info").getString("name"))
                    assertEquals(numItems, mine.last().getJSONObject("info").getInt("numItems"))
                    return
                }
                session.settle(100)
            }
            throw AssertionError("$method did not finish: ${session.out}")
        }

        // Playing album Blue from Bravo queues both songs and leaves Bravo, at index 1, as
        // current.
        job("startPlayOrAppendAlbumItemsJob", """{"list":[{"albumName":"Blue"}],"item":{"songId":${songId("Bravo")}}}""", "Blue", 2)
        assertEquals(listOf("Alpha", "Bravo"), queue())
        assertEquals(1, AudioPlayer.playlist.currentIndex)
        // With isAppend, Charlie is added after the queue's existing songs.
        job("startPlayOrAppendGenreItemsJob", """{"list":[{"genreName":"Rock"}],"isAppend":true}""", "Rock", 1)
        assertEquals(listOf("Alpha", "Bravo", "Charlie"), queue())
        // Without isAppend, the queue is replaced by Bob's only song.
        job("startPlayOrAppendArtistItemsJob", """{"list":[{"artistName":"Bob"}]}""", "Bob", 1)
        assertEquals(listOf("Charlie"), queue())
        job("startPlayOrAppendSongItemsJob", """{"list":[{"songId":${songId("Alpha")},"name":"Alpha"}],"isAppend":true,"appendTarget":{"type":"nowPlayingList"}}""", "Alpha", 1)
        assertEquals(listOf("Charlie", "Alpha"), queue())

        // The playlist is created through the file channel, whose reply is the new playlist id.
        val playlistId = call("createPlaylist", """{"name":"L"}""", "file") as Int
        job("startPlayOrAppendAlbumItemsJob", """{"list":[{"albumName":"Blue"}],"isAppend":true,"appendTarget":{"type":"playlist","playlistId":$playlistId}}""", "Blue", 2)
        assertEquals(listOf("Alpha", "Bravo"), PlaylistRepository.getPlaylistItems(playlistId).map {
            ((it["playlistInfo"] as Map<*, *>)["dbInfo"] as Map<*, *>)["name"] })
        // Appending to a playlist leaves the now-playing queue as it was.
        assertEquals(listOf("Charlie", "Alpha"), queue())
    }
}
