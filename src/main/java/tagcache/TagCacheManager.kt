/*
 * Wraps the tag cache database in a process-wide object. initialize builds the database once,
 * writes and clears run under one lock, and each completed insert posts a change notification to
 * the main thread for every registered callback. Reads and writes made before initialize, or after
 * it found no application instance, return early with null, false or no effect. While the cache is
 * disabled, reads return null or false and inserts are dropped.
 */
package tagcache

import android.os.Handler
import android.os.Looper
import androidx.room.Room
import app.tagcache.TagCacheForFileDiff
import app.tagcache.TagCacheForInsertion
import app.tagcache.toMap
import me.tortalor.capriccio.MainApplication
import me.tortalor.capricciolib.file.tagcache.db.TagCacheDatabase
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

object TagCacheManager {
    private const val TAG = "TagCacheManager"
    /**
     * Callbacks run on the main looper, after insertTag has returned.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    private var database: TagCacheDatabase? = null
    private val lock = Any()
    private val executor: ExecutorService = Executors.newFixedThreadPool(1)

    private var enabled = true  // TagCache 是否可用

    val callbacks = mutableListOf<TagCacheChangeCallback>()

    fun initialize() {
        // Repeated calls keep the first database. With no application instance nothing is built,
        // and later calls stay no-ops.
        if (database != null) return

        val context = MainApplication.instance ?: return

        database = Room.databaseBuilder(
            context,
            TagCacheDatabase::class.java,
            "tagcache.sqlite"
        ).build()

        executor.execute { prewarmDatabase() }
    }

    private fun prewarmDatabase() {
        // Only acquires and releases the lock.
        synchronized(lock) {
        }
    }

    fun dispatchChange(source: String, sourceIdentifier: String, path: String?, fileId: String?) {
        mainHandler.post {
            notifyCallbacks(source, sourceIdentifier, path, fileId)
        }
    }

    fun insertTag(tagCache: TagCacheForInsertion) {
        if (database == null) return

        // If save throws, no change is dispatched. Otherwise the dispatch happens after the lock
        // is released. The enabled check is under the lock, so a clear on disabling comes after
        // any save that saw the cache enabled.
        synchronized(lock) {
            if (!enabled) return
            database?.tagCacheDao?.save(tagCache)
        }
        dispatchChange(tagCache.source, tagCache.sourceIdentifier, tagCache.path, tagCache.fileId)
    }

    fun setEnabled(isEnabled: Boolean) {
        // Re-enabling does not restore cleared rows; the cache refills only through later
        // insertTag calls.
        enabled = isEnabled
        if (!isEnabled) {
            clearAll()
        }
    }

    /** 清空所有数据 */
    fun clearAll() {
        if (database == null) return
        synchronized(lock) {
            database?.tagCacheDao?.deleteAll()
        }
    }

    fun addCallback(callback: TagCacheChangeCallback) {
        // Duplicates are allowed, so adding the same callback twice notifies it twice.
        callbacks.add(callback)
    }

    private fun notifyCallbacks(source: String, sourceIdentifier: String, path: String?, fileId: String?) {
        for (callback in callbacks) {
            callback.onTagCacheChanged(source, sourceIdentifier, path, fileId)
        }
    }

    fun getArtworkThumbnail(tagCacheId: Int?): ByteArray? {
        if (database == null) return null
        if (!enabled) return null
        // A null id matches no row, so it gives null like an id that is not stored.
        return database?.tagCacheDao?.getArtwork(tagCacheId ?: return null)
    }

    fun findTagMap(
        source: String,
        sourceIdentifier: String,
        path: String?,
        fileId: String?
    ): Map<String, Any?>? {
        if (database == null) return null
        if (!enabled) return null
        // Path is tried before fileId, matching the key choice in TagCacheDao.save, so a lookup
        // with both values finds rows that were saved by path.
        if (!path.isNullOrEmpty()) {
            val tagCache = database?.tagCacheDao?.findByPath(source, sourceIdentifier, path)
            return tagCache?.toMap()
        }
        if (!fileId.isNullOrEmpty()) {
            val tagCache = database?.tagCacheDao?.findByFileId(source, sourceIdentifier, fileId)
            return tagCache?.toMap()
        }
        return null
    }

    fun hasTagChanged(tagCacheForFileDiff: TagCacheForFileDiff): Boolean {
        if (database == null) return false
        if (!enabled) return false
        // A missing database or a disabled cache reports no change. This is the opposite of
        // TagCacheDao.hasChanged, which reports a missing row as changed.
        return database?.tagCacheDao?.hasChanged(tagCacheForFileDiff) ?: false
    }

    /** 标签缓存变更回调接口 */
    fun interface TagCacheChangeCallback {
        fun onTagCacheChanged(source: String, sourceIdentifier: String, path: String?, fileId: String?)
    }
}
