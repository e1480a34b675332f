/*
 * Reads and writes TagCache rows by source and sourceIdentifier plus path or fileId. save turns an
 * insertion into an insert or an update of the matching id within one transaction. hasChanged
 * compares the stored size and modification date with a file's current values. The remaining
 * queries fetch whole rows, ids, diff fields or a thumbnail, or delete everything.
 */
package app.tagcache

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update

@Dao
abstract class TagCacheDao {

    /* ---------- Insert / Save ---------- */

    @Insert(entity = TagCache::class, onConflict = OnConflictStrategy.ABORT)
    abstract fun insert(tagCache: TagCacheForInsertion)

    /**
     * Matches the row by its tagCacheId primary key, so the id passed to toTagCache decides which
     * row is overwritten.
     */
    @Update
    abstract fun update(tagCache: TagCache)

    /**
     * Looks up the existing id and then inserts or updates within one transaction, so the lookup
     * and the write see the same state. insert aborts with an exception if a key triple already
     * exists, and the lookup decides between the two writes.
     */
    @Transaction
    open fun save(tagCache: TagCacheForInsertion) {
        // Path takes precedence over fileId: when both are non-empty, only the path index is
        // searched. When neither is set, nothing is written.
        val id = when {
            !tagCache.path.isNullOrEmpty() ->
                findIdByPath(
                    tagCache.source,
                    tagCache.sourceIdentifier,
                    tagCache.path
                )

            !tagCache.fileId.isNullOrEmpty() ->
                findIdByFileId(
                    tagCache.source,
                    tagCache.sourceIdentifier,
                    tagCache.fileId
                )

            else -> return
        }

        // A null id means no row matches, so the insertion gets a generated tagCacheId. Otherwise
        // the existing id is kept and every other column is overwritten.
        if (id == null) {
            insert(tagCache)
        } else {
            update(tagCache.toTagCache(id))
        }
    }


    /* ---------- Find (ALL columns) ---------- */

    @Query(
        """
        SELECT *
        FROM TagCache
        WHERE source = :source
          AND sourceIdentifier = :sourceIdentifier
          AND path = :path
       """
    )
    abstract fun findByPath(
        source: String,
        sourceIdentifier: String,
        path: String
    ): TagCache?

    @Query(
        """
        SELECT *
        FROM TagCache
        WHERE source = :source
          AND sourceIdentifier = :sourceIdentifier
          AND fileId = :fileId
       """
    )
    abstract fun findByFileId(
        source: String,
        sourceIdentifier: String,
        fileId: String
    ): TagCache?


    /* ---------- Find (ID only) ---------- */

    @Query(
        """
        SELECT tagCacheId
        FROM TagCache
        WHERE source = :source
          AND sourceIdentifier = :sourceIdentifier
          AND path = :path
       """
    )
    /**
     * Reads only the id, so save can choose between insert and update without loading the artwork
     * bytes.
     */
    abstract fun findIdByPath(
        source: String,
        sourceIdentifier: String,
        path: String
    ): Int?

    @Query(
        """
        SELECT tagCacheId
        FROM TagCache
        WHERE source = :source
          AND sourceIdentifier = :sourceIdentifier
          AND fileId = :fileId
       """
    )
    abstract fun findIdByFileId(
        source: String,
        sourceIdentifier: String,
        fileId: String
    ): Int?


    /* ---------- Find (for comparison only) ---------- */

    @Query(
        """
        SELECT
            source,
            sourceIdentifier,
            path,
            fileId,
            fileSize,
            fileLastModifiedDate
        FROM TagCache
        WHERE source = :source
          AND sourceIdentifier = :sourceIdentifier
          AND path = :path
       """
    )
    /**
     * The column names are TagCacheForFileDiff's property names, so they bind without aliases.
     */
    abstract fun findDiffByPath(
        source: String,
        sourceIdentifier: String,
        path: String
    ): TagCacheForFileDiff?

    @Query(
        """
        SELECT
            source,
            sourceIdentifier,
            path,
            fileId,
            fileSize,
            fileLastModifiedDate
        FROM TagCache
        WHERE source = :source
          AND sourceIdentifier = :sourceIdentifier
          AND fileId = :fileId
       """
    )
    abstract fun findDiffByFileId(
        source: String,
        sourceIdentifier: String,
        fileId: String
    ): TagCacheForFileDiff?


    /* ---------- Compare ---------- */

    fun hasChanged(tagCacheForFileDiff: TagCacheForFileDiff): Boolean {
        // Uses the same key choice as save: path first, then fileId, and null when neither is
        // given.
        val existing = when {
            !tagCacheForFileDiff.path.isNullOrEmpty() ->
                findDiffByPath(
                    tagCacheForFileDiff.source,
                    tagCacheForFileDiff.sourceIdentifier,
                    tagCacheForFileDiff.path
                )

            !tagCacheForFileDiff.fileId.isNullOrEmpty() ->
                findDiffByFileId(
                    tagCacheForFileDiff.source,
                    tagCacheForFileDiff.sourceIdentifier,
                    tagCacheForFileDiff.fileId
                )

            else -> null
        }

        // A missing row counts as changed, so a file that was never cached, or one given with
        // neither path nor fileId, is reported as changed.
        if (existing == null) return true
        if (existing.fileSize != tagCacheForFileDiff.fileSize) return true
        // Date equality compares milliseconds, so modification times 1 ms apart count as changed
        // even when the sizes match.
        if (existing.fileLastModifiedDate != tagCacheForFileDiff.fileLastModifiedDate) return true
        return false
    }

    /* ---------- Query ---------- */

    @Query("SELECT artworkThumbnail FROM TagCache WHERE tagCacheId = :tagCacheId")
    abstract fun getArtwork(tagCacheId: Int): ByteArray?

    /* ---------- Delete ---------- */

    @Query("DELETE FROM TagCache")
    abstract fun deleteAll()

    companion object
}
