/*
 * Checks the cache DAO of NetworkFileCacheDatabase on a real Room database under Robolectric. An
 * inserted entry is found by its source, source identifier, path and file id, but not under a
 * different path. After markDeletePending the entry drops out of find and appears in
 * getDeletePending.
 */
package app.cache

import androidx.room.Room
import me.tortalor.capricciolib.file.cache.db.NetworkFileCacheDatabase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.Date
import java.util.concurrent.Executors

@RunWith(RobolectricTestRunner::class)
class CacheDaoTest {

    @Test
    fun entryIsFoundByItsKeyUntilMarkedForDeletion() {
        val database = Room.databaseBuilder(
            RuntimeEnvironment.getApplication(), NetworkFileCacheDatabase::class.java, "networkfilecache.sqlite"
        ).build()
        val dao = database.cacheDao()
        // DAO calls run on a worker thread because Room rejects queries on the main thread by
        // default; get() rethrows any assertion failure from the task.
        val executor = Executors.newSingleThreadExecutor()
        executor.submit {
            // insert returns the new row id as a Long, which is converted to match cacheId.
            val id = dao.insert(Cache(cacheBasePath = "/c", cacheFileName = "a.mp3", source = "dropbox", sourceIdentifier = "acc",
                name = "a.mp3", path = null, fileId = "id:1", fileSize = 10, cachedDate = Date(5))).toInt()
            // A null path matches a null path.
            assertEquals(id, dao.find("dropbox", "acc", null, "id:1")!!.cacheId)
            assertNull(dao.find("dropbox", "acc", "/a.mp3", "id:1"))
            dao.markDeletePending(id)
            assertNull(dao.find("dropbox", "acc", null, "id:1"))
            assertEquals(listOf(id), dao.getDeletePending().map { it.cacheId })
        }.get()
        // Stops the worker thread and closes the database so neither outlives the test.
        executor.shutdown()
        database.close()
    }
}
