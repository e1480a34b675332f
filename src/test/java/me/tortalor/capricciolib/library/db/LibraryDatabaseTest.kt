/*
 * Runs the library DAO through one song's life on a worker thread. The song is stored, found by
 * path and file source and by id, listed by file source, then deleted, and the list must end
 * empty.
 */
package me.tortalor.capricciolib.library.db

import androidx.room.Room
import app.library.Song
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.concurrent.Executors

@RunWith(RobolectricTestRunner::class)
class LibraryDatabaseTest {

    @Test
    fun scannedSongIsStoredFoundAndDeleted() {
        // Opened as LibraryManager.openDatabase does; Room refuses queries on the main thread, so
        // the DAO calls run on a worker as the scan does.
        val db = Room.databaseBuilder(
            RuntimeEnvironment.getApplication(), LibraryDatabase::class.java, "medialibrary.sqlite"
        ).build()
        // One content address serves as both the stored path and the lookup key.
        val path = "content://media/external/audio/media/7"
        val thumb = byteArrayOf(1, 2, 3)
        Executors.newSingleThreadExecutor().submit {
            val dao = db.songDao
            // A null id leaves the key for the database to assign.
            val song = Song(null, "Fly High", "mediastore", "fly.ogg", "Music", path,
                "Artist", "Album", null, "Pop", "1", "2", 61.5, null, thumb)
            // insertSong returns a nullable Long, and `!!` fails the test if there is no id; toInt
            // lets it compare with the Int ids the finders return.
            val newId = dao.insertSong(song)!!.toInt()
            assertEquals(newId, dao.findSongId(path, "mediastore"))
            val entry = dao.findSongBySongId(newId)!!
            assertEquals(path, entry.path)
            assertArrayEquals(thumb, entry.artworkThumbnail)
            // Passes only if this song is the only one stored under "mediastore".
            assertEquals(listOf(newId), dao.getSongBasicInfosByFileSource("mediastore").map { it.songId })
            dao.deleteSongsInBatches(listOf(newId))
            assertTrue(dao.getSongBasicInfosByFileSource("mediastore").isEmpty())
        }.get()
        db.close()
    }
}
