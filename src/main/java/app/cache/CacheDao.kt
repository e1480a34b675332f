/*
 * Declares the queries on the Cache table: lookups by the four-part source key, the oldest-first
 * list and the delete-pending list used by the limits, and marking or removing one row by cacheId.
 * The implementing class runs them.
 */
package app.cache

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

/**
 * path and fileId are compared with IS, so a null matches a null.
 */
@Dao
abstract class CacheDao {

    /**
     * A cacheId of 0 lets SQLite pick the id, and the returned Long is that new row id.
     */
    @Insert(onConflict = OnConflictStrategy.ABORT)
    abstract fun insert(cache: Cache): Long

    /**
     * Gives only the newest live copy: rows marked isDeletePending are skipped, and of several
     * matches the latest cachedDate wins.
     */
    @Query("SELECT * FROM Cache WHERE source = :source AND sourceIdentifier = :sourceIdentifier AND path IS :path AND fileId IS :fileId AND isDeletePending = 0 ORDER BY cachedDate DESC LIMIT 1")
    abstract fun find(source: String, sourceIdentifier: String, path: String?, fileId: String?): Cache?

    @Query("SELECT * FROM Cache WHERE source = :source AND sourceIdentifier = :sourceIdentifier AND path IS :path AND fileId IS :fileId")
    abstract fun findAll(source: String, sourceIdentifier: String, path: String?, fileId: String?): List<Cache>

    /**
     * Oldest first, the order in which the limits drop entries.
     */
    @Query("SELECT * FROM Cache WHERE isDeletePending = 0 ORDER BY cachedDate ASC")
    abstract fun getAllByCachedDate(): List<Cache>

    @Query("SELECT * FROM Cache WHERE isDeletePending = 1")
    abstract fun getDeletePending(): List<Cache>

    /**
     * After this call, find and getAllByCachedDate no longer return the row, and getDeletePending
     * does.
     */
    @Query("UPDATE Cache SET isDeletePending = 1 WHERE cacheId = :cacheId")
    abstract fun markDeletePending(cacheId: Int)

    @Query("DELETE FROM Cache WHERE cacheId = :cacheId")
    abstract fun delete(cacheId: Int)
}
