/*
 * Checks the tag cache Room database from a worker thread: two entries for one storage and path
 * are saved, and the test then reads back the row, its artwork and the change check. The
 * assertions run inside the executor task, and `get()` makes any failure there fail the test
 * thread.
 */
package me.tortalor.capricciolib.file.tagcache.db

import androidx.room.Room
import app.tagcache.TagCacheForFileDiff
import app.tagcache.TagCacheForInsertion
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.Date
import java.util.concurrent.Executors

@RunWith(RobolectricTestRunner::class)
class TagCacheDatabaseTest {

    @Test
    fun savedTagsAreUpdatedInPlaceAndCompared() {
        // Opened as TagCacheManager.initialize does; the DAO calls run off the main thread.
        val db = Room.databaseBuilder(
            RuntimeEnvironment.getApplication(), TagCacheDatabase::class.java, "tagcache.sqlite"
        ).build()
        // A fixed value, so the stored date can be compared exactly with the one in each diff
        // probe.
        val modified = Date(1_700_000_000_000)
        // The entries differ only in name, so both saves target the same row.
        fun entry(name: String) = TagCacheForInsertion("local", "", "/music/a.mp3", null, "a.mp3",
            1234, modified, Date(), name, "Artist", null, null, null, null, "3", 12.5, byteArrayOf(9))
        Executors.newSingleThreadExecutor().submit {
            val dao = db.tagCacheDao
            dao.save(entry("First"))
            // A second save for the same path updates that row instead of adding one.
            dao.save(entry("Second"))
            val cached = dao.findByPath("local", "", "/music/a.mp3")!!
            assertEquals("Second", cached.name)
            assertEquals(modified, cached.fileLastModifiedDate)
            // The artwork is read by the row's id rather than from the found entry.
            assertArrayEquals(byteArrayOf(9), dao.getArtwork(cached.tagCacheId))
            // Everything matches the saved entry, so no change is reported.
            assertFalse(dao.hasChanged(TagCacheForFileDiff("local", "", "/music/a.mp3", null, 1234, modified)))
            // Only 1234 becomes 1235, and that single difference is enough for hasChanged to
            // answer true.
            assertTrue(dao.hasChanged(TagCacheForFileDiff("local", "", "/music/a.mp3", null, 1235, modified)))
        }.get()
        // Closed only after `get()` returns, so the task never sees a closed database.
        db.close()
    }
}
