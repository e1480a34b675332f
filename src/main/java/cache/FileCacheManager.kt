package cache

import androidx.room.Room
import app.cache.Cache
import file.FileUtil.SourceType
import me.tortalor.capriccio.MainApplication
import me.tortalor.capricciolib.file.cache.db.NetworkFileCacheDatabase
import java.io.File
import java.util.Date
import java.util.UUID
import java.util.concurrent.Executors

/**
 * Local copies of network files, kept in the cache directory and listed in
 * NetworkFileCacheDatabase. An entry older than maxPeriod seconds is dropped, and the oldest
 * entries are dropped while the total passes maxSize bytes; a limit of 0 or less is no limit.
 * Every call is a no-op or null until setCacheDirectory has opened the database. The database
 * calls must run off the main thread (the limit setters hand their work to the executor).
 */
object FileCacheManager {
    private const val TAG = "FileCacheManager"

    private var database: NetworkFileCacheDatabase? = null
    private var cacheDirectory: String? = null
    private var maxPeriod = 0L  // seconds
    private var maxSize = 0L    // bytes
    private val lock = Any()
    private val executor = Executors.newFixedThreadPool(1)

    fun setCacheDirectory(path: String) {
        synchronized(lock) {
            cacheDirectory = path
            if (database == null) {
                val context = MainApplication.getInstance() ?: return
                database = Room.databaseBuilder(
                    context, NetworkFileCacheDatabase::class.java, "networkfilecache.sqlite"
                ).build()
            }
        }
        executor.execute { applyLimits(0) }
    }

    fun setMaxPeriod(seconds: Long) {
        maxPeriod = seconds
        executor.execute { applyLimits(0) }
    }

    fun setMaxSize(bytes: Long) {
        maxSize = bytes
        executor.execute { applyLimits(0) }
    }

    /**
     * The path of a complete cached copy, or null. A copy still being written (shorter than its
     * recorded size) is not returned; an entry whose file is gone is dropped.
     */
    fun getCachedFilePath(sourceType: SourceType, sourceIdentifier: String, path: String?, fileId: String?): String? {
        synchronized(lock) {
            val dao = database?.cacheDao() ?: return null
            val cache = dao.find(sourceType.value, sourceIdentifier, path, fileId) ?: return null
            val file = File(cache.cacheBasePath, cache.cacheFileName)
            if (!file.exists()) {
                dao.delete(cache.cacheId)
                return null
            }
            if (file.length() != cache.fileSize) return null
            return file.absolutePath
        }
    }

    /**
     * Makes room for a file of fileSize bytes and returns the path to write it to, replacing any
     * earlier copy of the same file. A file larger than maxSize gets no path, unless required is
     * set (the caller plays from the written file, so it must exist; older entries still make
     * room for it).
     */
    fun createCacheFilePath(
        sourceType: SourceType,
        sourceIdentifier: String,
        name: String,
        path: String?,
        fileId: String?,
        fileSize: Long,
        required: Boolean
    ): String? {
        synchronized(lock) {
            val dao = database?.cacheDao() ?: return null
            val directory = cacheDirectory ?: return null
            if (!required && maxSize > 0 && fileSize > maxSize) return null

            deleteCachedFile(sourceType, sourceIdentifier, path, fileId)
            applyLimits(fileSize)

            File(directory).mkdirs()
            val extension = name.substringAfterLast('.', "")
            val cacheFileName = UUID.randomUUID().toString() + if (extension.isEmpty()) "" else ".$extension"
            dao.insert(
                Cache(
                    cacheBasePath = directory,
                    cacheFileName = cacheFileName,
                    source = sourceType.value,
                    sourceIdentifier = sourceIdentifier,
                    name = name,
                    path = path,
                    fileId = fileId,
                    fileSize = fileSize,
                    cachedDate = Date()
                )
            )
            return File(directory, cacheFileName).absolutePath
        }
    }

    fun deleteCachedFile(sourceType: SourceType, sourceIdentifier: String, path: String?, fileId: String?) {
        synchronized(lock) {
            val dao = database?.cacheDao() ?: return
            for (cache in dao.findAll(sourceType.value, sourceIdentifier, path, fileId))
                removeEntry(cache)
        }
    }

    /**
     * Drops expired entries, then the oldest ones until the cache plus extraBytes fits maxSize.
     */
    private fun applyLimits(extraBytes: Long) {
        synchronized(lock) {
            val dao = database?.cacheDao() ?: return
            // Entries whose file could not be deleted before are tried again.
            for (cache in dao.getDeletePending())
                removeEntry(cache)

            val entries = dao.getAllByCachedDate().toMutableList()
            if (maxPeriod > 0) {
                val oldest = System.currentTimeMillis() - maxPeriod * 1000
                entries.removeAll { cache ->
                    val expired = cache.cachedDate.time < oldest
                    if (expired) removeEntry(cache)
                    expired
                }
            }
            if (maxSize > 0) {
                var total = entries.sumOf { it.fileSize } + extraBytes
                while (total > maxSize && entries.isNotEmpty()) {
                    val cache = entries.removeAt(0)
                    removeEntry(cache)
                    total -= cache.fileSize
                }
            }
        }
    }

    /**
     * The row is marked first and removed once its file is gone, so a file that cannot be deleted
     * now is neither served nor forgotten.
     */
    private fun removeEntry(cache: Cache) {
        val dao = database?.cacheDao() ?: return
        dao.markDeletePending(cache.cacheId)
        val file = File(cache.cacheBasePath, cache.cacheFileName)
        if (!file.exists() || file.delete())
            dao.delete(cache.cacheId)
    }
}
