/*
 * Keeps the app's song library in a Room database and mirrors the device's MediaStore audio files
 * into it. openDatabase must run first: it builds the database and sets ready, and until both hold
 * the query methods return empty lists or null and rescan does nothing. A rescan runs on the
 * single-thread workExecutor, which calls startScan; startScan stops any running scan and runs
 * runScan on a fresh scan thread, and runScan wraps syncMediaStore between two change
 * notifications. syncMediaStore reads each audio row, parses its tags through buildSong and
 * parseTrack, inserts or updates songs, and then deletes stored MediaStore songs it did not find.
 * Listeners learn of changes on the main thread through postChanged.
 */
package library

import android.content.ContentUris
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.util.Log
import app.library.Album
import app.library.Artist
import app.library.Genre
import app.library.Song
import app.library.SongBasicInfoAndArtworkThumbnail
import file.FileUtil
import file.MediaFileFilter
import file.MediaStoreFile
import androidx.room.Room
import me.tortalor.capriccio.MainApplication
import me.tortalor.capricciolib.audio.AudioTagKeys
import me.tortalor.capricciolib.library.db.LibraryDatabase
import settings.SettingsManager
import app.errors.ValueConverter
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

object LibraryManager {

    const val TAG = "LibraryManager"

    /**
     * Null until openDatabase builds it; every query method checks it together with ready.
     */
    var database: LibraryDatabase? = null
    /**
     * Set under lock by openDatabase. rescan reads it under the same lock, while the query methods
     * read it without the lock.
     */
    var ready: Boolean = false

    /**
     * True from the start of runScan until syncMediaStore returns or stopScan resets it;
     * postChanged passes it to listeners as the loading flag.
     */
    var scanning: Boolean = false

    /**
     * Receives the scanning state each time the library may have changed, always on the main
     * thread by way of postChanged.
     */
    interface Callback {
        fun onLibraryChanged(loading: Boolean)
    }

    var callbacks: MutableList<Callback> = mutableListOf()
    val mainHandler = Handler(Looper.getMainLooper())

    fun notifyCallbacks(loading: Boolean) {
        for (cb in callbacks) cb.onLibraryChanged(loading)
    }

    fun addCallback(callback: Callback) { callbacks.add(callback) }
    fun removeCallback(callback: Callback) { callbacks.remove(callback) }

    /**
     * Guards the ready flag between openDatabase and rescan.
     */
    val lock: Any = Any()
    /**
     * Holds the one-thread pool of the running scan; startScan replaces it each time and stopScan
     * sets it back to null.
     */
    var scanExecutor: ExecutorService? = null
    /**
     * Rescan requests run here one at a time, so the stop-then-replace steps of two startScan
     * calls do not interleave.
     */
    val workExecutor: ExecutorService = Executors.newFixedThreadPool(1)
    /**
     * Raised only while stopScan shuts the scan thread down, so syncMediaStore can tell a
     * cancellation from any other failure.
     */
    var scanCancelled = AtomicBoolean(false)

    /**
     * When true, the scan sleeps 200 ms before each MediaStore row and before each stored song it
     * checks.
     */
    var throttleScan: Boolean = false
        set(value) {
            field = value
        }

    /**
     * When false, the next scan removes every MediaStore song instead of reading the store.
     */
    var retrieveLibraryItemsFromFileSystem: Boolean = true
        set(value) {
            field = value
        }

    // When the last finished scan began, in media-store seconds: a stored song whose file changed
    // at or after it is parsed again. 0 before the first scan, so that scan rereads every song.
    private var lastScanStart: Long = 0

    /**
     * The source setting is stored before any rescan starts, so that scan already sees it. Nothing
     * is rescanned before openDatabase has set ready.
     */
    fun applySettings(
        skipRescan: Boolean,
        retrieveFromFileSystem: Boolean,
    ) {
        retrieveLibraryItemsFromFileSystem = retrieveFromFileSystem
        if (!skipRescan && ready) rescan()
    }

    /**
     * Returns at once if the database is not open or not ready; otherwise it queues startScan and
     * returns without waiting.
     */
    fun rescan() {
        val db = database ?: return
        synchronized(lock) { if (!ready) return }
        workExecutor.execute { startScan() }
    }

    /**
     * Returns early if the database is already open, or if there is no application context yet; in
     * that case a later call builds it.
     */
    fun openDatabase() {
        if (database != null || ready) return
        val ctx = MainApplication.context ?: return
        database = Room.databaseBuilder(
            ctx, LibraryDatabase::class.java, "medialibrary.sqlite"
        ).build()
        synchronized(lock) {
            try {
                ready = true
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * The old scan is stopped and awaited, for up to 10 s, before a new one-thread pool replaces
     * it, so a new scan normally starts only after the old one has ended.
     */
    fun startScan() {
        stopScan()
        scanExecutor = Executors.newFixedThreadPool(1)
        scanExecutor?.execute { runScan() }
    }

    /**
     * An exception, including the InterruptedException raised on cancel, skips the final reset and
     * notification and is swallowed here; stopScan then clears scanning itself.
     */
    fun runScan() {
        try {
            scanning = true
            postChanged()
            syncMediaStore()
            scanning = false
            postChanged()
        } catch (_: Exception) { }
    }

    /**
     * shutdownNow interrupts the scan thread, which makes its next Thread.sleep throw.
     * scanCancelled stays raised until the wait ends, so syncMediaStore rethrows instead of ending
     * quietly. Listeners get loading false even when no scan was running.
     */
    fun stopScan() {
        try {
            if (scanExecutor != null) {
                scanCancelled.set(true)
                scanExecutor?.shutdownNow()
                scanExecutor?.awaitTermination(10, TimeUnit.SECONDS)
                scanExecutor = null
                scanCancelled.set(false)
            }
            scanning = false
            postChanged()
        } catch (e: Exception) { e.printStackTrace() }
    }

    /**
     * The flag is captured on the calling thread, so listeners see the state as it was at posting
     * time even if it changes before the main thread runs the task.
     */
    fun postChanged() {
        val s = scanning
        mainHandler.post { notifyCallbacks(s) }
    }

    /**
     * Picks one of the DAO's presorted queries. Album and artist sort on those fields, and any
     * other field falls to the title branch; withDetails selects the detail queries. A null result
     * gives an empty list, as a closed or not-ready database does.
     */
    fun querySongs(
        sortingTarget: LibraryUtil.SongSortField,
        sortingOrder: LibraryUtil.SortOrder,
        withDetails: Boolean
    ): List<Song> {
        val db = database ?: return mutableListOf()
        if (!ready) return mutableListOf()
        val dao = db.songDao
        return (if (withDetails) {
            when (sortingTarget) {
                LibraryUtil.SongSortField.AlbumName -> if (sortingOrder == LibraryUtil.SortOrder.Descending) dao.getSongDetailsSortedByAlbumDesc() else dao.getSongDetailsSortedByAlbum()
                LibraryUtil.SongSortField.ArtistName -> if (sortingOrder == LibraryUtil.SortOrder.Descending) dao.getSongDetailsSortedByArtistDesc() else dao.getSongDetailsSortedByArtist()
                else -> if (sortingOrder == LibraryUtil.SortOrder.Descending) dao.getSongDetailsSortedByTitleDesc() else dao.getAllSongs()
            }
        } else {
            when (sortingTarget) {
                LibraryUtil.SongSortField.AlbumName -> if (sortingOrder == LibraryUtil.SortOrder.Descending) dao.getSongsSortedByAlbumDesc() else dao.getSongsSortedByAlbum()
                LibraryUtil.SongSortField.ArtistName -> if (sortingOrder == LibraryUtil.SortOrder.Descending) dao.getSongsSortedByArtistDesc() else dao.getSongsSortedByArtist()
                else -> if (sortingOrder == LibraryUtil.SortOrder.Descending) dao.getSongsSortedByTitleDesc() else dao.getSongsSortedByTitle()
            }
        }) ?: mutableListOf()
    }

    /**
     * A missing or unknown stored value falls back to Name and Ascending; for example, an empty
     * order key gives an ascending title sort.
     */
    fun getSongs(withDetails: Boolean = false): List<Song> {
        val sortingTargetKey = ValueConverter.toStringOrNull(SettingsManager.getValue("basic", "explorerSortingTargetSongs")) ?: ""
        val sortingOrderKey = ValueConverter.toStringOrNull(SettingsManager.getValue("basic", "explorerSortingOrderSongs")) ?: ""

        val sortingTarget = LibraryUtil.SongSortField.fromValue(sortingTargetKey) ?: LibraryUtil.SongSortField.Name
        val sortingOrder = LibraryUtil.SortOrder.fromValue(sortingOrderKey) ?: LibraryUtil.SortOrder.Ascending

        return querySongs(sortingTarget, sortingOrder, withDetails)
    }

    fun searchSongs(keyword: String): List<Song> {
        val db = database ?: return mutableListOf()
        if (!ready) return mutableListOf()
        val dao = db.songDao
        return dao.searchSongsByName(keyword) ?: mutableListOf()
    }

    /**
     * withDetails chooses findSongDetailsById over findSongById; it returns null while the
     * database is closed or not ready.
     */
    fun getSong(id: Int, withDetails: Boolean = false): Song? {
        val db = database ?: return null
        if (!ready) return null
        val dao = db.songDao
        return if (withDetails) dao.findSongDetailsById(id) else dao.findSongById(id)
    }

    fun getSongEntry(id: Int): SongBasicInfoAndArtworkThumbnail? {
        val db = database ?: return null
        if (!ready) return null
        val dao = db.songDao
        return dao.findSongBySongId(id)
    }

    fun getAlbum(albumName: String, albumArtistName: String?): SongBasicInfoAndArtworkThumbnail? {
        val db = database ?: return null
        if (!ready) return null
        val dao = db.songDao
        // Without an album artist name the lookup uses the album name alone.
        return if (albumArtistName == null) {
            dao.findSongWithArtworkByAlbum(albumName)
        } else {
            dao.findSongWithArtworkByArtistAndAlbum(albumName, albumArtistName)
        }
    }

    /**
     * Uses the same settings lookup as getSongs, with AlbumName and Ascending as the fallbacks.
     */
    fun getAlbums(): List<Album> {
        val sortingTargetKey = ValueConverter.toStringOrNull(SettingsManager.getValue("basic", "explorerSortingTargetAlbums")) ?: ""
        val sortingOrderKey = ValueConverter.toStringOrNull(SettingsManager.getValue("basic", "explorerSortingOrderAlbums")) ?: ""

        val sortingTarget = LibraryUtil.AlbumSortField.fromValue(sortingTargetKey) ?: LibraryUtil.AlbumSortField.AlbumName
        val sortingOrder = LibraryUtil.SortOrder.fromValue(sortingOrderKey) ?: LibraryUtil.SortOrder.Ascending

        return getAlbums(sortingTarget, sortingOrder)
    }

    /**
     * Only AlbumArtistName sorts by artist; every other field sorts by album name, using
     * getAllAlbums for ascending order.
     */
    fun getAlbums(
        sortingTarget: LibraryUtil.AlbumSortField,
        sortingOrder: LibraryUtil.SortOrder,
    ): List<Album> {
        val db = database ?: return mutableListOf()
        if (!ready) return mutableListOf()
        val dao = db.songDao
        return (if (sortingTarget == LibraryUtil.AlbumSortField.AlbumArtistName) {
            if (sortingOrder == LibraryUtil.SortOrder.Descending) dao.getAlbumsSortedByArtistDesc() else dao.getAlbumsSortedByArtist()
        } else {
            if (sortingOrder == LibraryUtil.SortOrder.Descending) dao.getAlbumsSortedByNameDesc() else dao.getAllAlbums()
        }) ?: mutableListOf()
    }

    /**
     * Matches on album name alone, so songs from same-titled albums by different artists come back
     * together; the two-argument form narrows by album artist.
     */
    fun getAlbumSongs(albumName: String): List<Song> {
        val db = database ?: return mutableListOf()
        if (!ready) return mutableListOf()
        val dao = db.songDao
        return dao.getSongsByAlbum(albumName) ?: mutableListOf()
    }

    fun getAlbumSongs(albumName: String, albumArtistName: String?): List<Song> {
        val db = database ?: return mutableListOf()
        if (!ready) return mutableListOf()
        val dao = db.songDao
        // Without an album artist name only the album name narrows the result.
        return if (albumArtistName == null) {
            dao.getSongsByAlbum(albumName) ?: mutableListOf()
        } else {
            dao.getSongsByArtistAndAlbum(albumName, albumArtistName) ?: mutableListOf()
        }
    }

    fun getArtistAlbums(artistName: String): List<Album> {
        val db = database ?: return mutableListOf()
        if (!ready) return mutableListOf()
        val dao = db.songDao
        return dao.getAlbumsByArtist(artistName) ?: mutableListOf()
    }

    fun getArtist(artistName: String): SongBasicInfoAndArtworkThumbnail? {
        val db = database ?: return null
        if (!ready) return null
        return db.songDao.findSongWithArtworkByArtist(artistName)
    }

    /**
     * Artists have only a sort-order setting; a missing or unknown value means Ascending.
     */
    fun getArtists(): List<Artist> {
        val sortingOrderKey = ValueConverter.toStringOrNull(SettingsManager.getValue("basic", "explorerSortingOrderArtists")) ?: ""
        val sortingOrder = LibraryUtil.SortOrder.fromValue(sortingOrderKey) ?: LibraryUtil.SortOrder.Ascending
        return getArtists(sortingOrder)
    }

    fun getArtists(sortingOrder: LibraryUtil.SortOrder): List<Artist> {
        val db = database ?: return mutableListOf()
        if (!ready) return mutableListOf()
        return (if (sortingOrder == LibraryUtil.SortOrder.Descending) db.songDao.getArtistsSortedByNameDesc() else db.songDao.getAllArtists())
            ?: mutableListOf()
    }

    fun getArtistSongs(artistName: String): List<Song> {
        val db = database ?: return mutableListOf()
        if (!ready) return mutableListOf()
        val dao = db.songDao
        return dao.getSongsByArtist(artistName) ?: mutableListOf()
    }

    fun getGenreAlbums(genreName: String): List<Album> {
        val db = database ?: return mutableListOf()
        if (!ready) return mutableListOf()
        val dao = db.songDao
        return dao.getAlbumsByGenre(genreName) ?: mutableListOf()
    }

    fun getGenre(genreName: String): SongBasicInfoAndArtworkThumbnail? {
        val db = database ?: return null
        if (!ready) return null
        return db.songDao.findSongWithArtworkByGenre(genreName)
    }

    /**
     * Genres, like artists, read only a sort order, which falls back to Ascending.
     */
    fun getGenres(): List<Genre> {
        val sortingOrderKey = ValueConverter.toStringOrNull(SettingsManager.getValue("basic", "explorerSortingOrderGenres")) ?: ""
        val sortingOrder = LibraryUtil.SortOrder.fromValue(sortingOrderKey) ?: LibraryUtil.SortOrder.Ascending
        return getGenres(sortingOrder)
    }

    fun getGenres(sortingOrder: LibraryUtil.SortOrder): List<Genre> {
        val db = database ?: return mutableListOf()
        if (!ready) return mutableListOf()
        return (if (sortingOrder == LibraryUtil.SortOrder.Descending) db.songDao.getGenresSortedByNameDesc() else db.songDao.getGenres())
            ?: mutableListOf()
    }

    fun getGenreSongs(genreName: String): List<Song> {
        val db = database ?: return mutableListOf()
        if (!ready) return mutableListOf()
        val dao = db.songDao
        return dao.getSongsByGenre(genreName) ?: mutableListOf()
    }

    /**
     * Turns a tag map into an unsaved Song with no ID, file name or path; buildSong fills those
     * in. It returns null when neither Title nor FileName gives a non-empty string, or when any
     * cast or decode throws, for example a tag value that is not a String.
     */
    fun parseTrack(audioTag: Map<String, Any?>): Song? {
        try {
            val title = (audioTag[AudioTagKeys.TagKey.Title.value]
                ?: audioTag[AudioTagKeys.TagKey.FileName.value]) as String?
            if (title.isNullOrEmpty()) return null

            // Album art is downscaled to at most about 180px and stored as a JPEG thumbnail
            val artCompressed: ByteArray? = if (audioTag.containsKey(
                    AudioTagKeys.TagKey.AlbumArt.value)) {
                // The AlbumArt value must be a ByteBuffer with an accessible backing array;
                // otherwise array() throws and the catch drops the whole track.
                val artBytes = (audioTag[AudioTagKeys.TagKey.AlbumArt.value] as ByteBuffer).array()
                val bounds = BitmapFactory.Options()
                // The first pass reads only the image size, so large art is never decoded at full
                // size just to measure it.
                bounds.inJustDecodeBounds = true
                BitmapFactory.decodeByteArray(artBytes, 0, artBytes.size, bounds)
                // Art that cannot be decoded leaves the sizes unset, so the song is stored without
                // a thumbnail.
                if (bounds.outWidth > 0 && bounds.outHeight > 0) {
                    val options = BitmapFactory.Options()
                    if (bounds.outWidth > 180 || bounds.outHeight > 180) {
                        // For 1000x800 this gives max(5, 4) = 5; BitmapFactory rounds a sample
                        // size that is not a power of two down, here to 4, decoding 250x200. A
                        // 300x200 image gives max(1, 1) = 1 and is not shrunk.
                        options.inSampleSize = maxOf(bounds.outWidth / 180, bounds.outHeight / 180)
                    }
                    val bitmap = BitmapFactory.decodeByteArray(artBytes, 0, artBytes.size, options)
                    val stream = ByteArrayOutputStream()
                    // The bitmap is encoded as JPEG at quality 60 and recycled once its bytes are
                    // copied out.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 60, stream)
                    val compressed = stream.toByteArray()
                    bitmap.recycle()
                    compressed
                } else null
            } else null

            // Text tags are trimmed; fileSource stays Unknown until buildSong marks the song as
            // coming from MediaStore.
            return Song(
                songId = null,
                name = title.trim(),
                fileSource = FileUtil.SourceType.Unknown.value,
                fileName = null,
                fileParentName = null,
                path = null,
                artistName = (audioTag[AudioTagKeys.TagKey.Artist.value] as String?)?.trim(),
                albumName = (audioTag[AudioTagKeys.TagKey.AlbumTitle.value] as String?)?.trim(),
                albumArtistName = (audioTag[AudioTagKeys.TagKey.AlbumArtist.value] as String?)?.trim(),
                genreName = (audioTag[AudioTagKeys.TagKey.Genre.value] as String?)?.trim(),
                discNo = (audioTag[AudioTagKeys.TagKey.DiscNumber.value] as String?)?.trim(),
                trackNo = (audioTag[AudioTagKeys.TagKey.TrackNumber.value] as String?)?.trim(),
                duration = (audioTag[AudioTagKeys.TagKey.Duration.value] as Double?),
                iPodSongIdentifier = null,
                artworkThumbnail = artCompressed
            )
        } catch (e: Exception) {
            e.printStackTrace()
            return null
        }
    }

    /**
     * songId is the stored ID when an existing row is refreshed, or null for a new one. path
     * becomes the content URI string, which syncMediaStore later uses to find the stored row
     * again. Any failure to read or parse the tags returns null.
     */
    fun buildSong(
        songId: Int?,
        fileName: String?,
        uri: Uri,
        fileParentName: String?,
        parentUri: Uri?,
    ): Song? {
        try {
            val audioTag = MediaStoreFile.readTags(
                FileUtil.createMediaStoreFileInfo(fileName, uri, fileParentName, parentUri)) ?: return null
            val song = parseTrack(audioTag) ?: return null
            song.songId = songId
            song.fileName = fileName
            song.fileParentName = fileParentName
            song.path = uri.toString()
            song.fileSource = FileUtil.SourceType.MediaStore.value
            return song
        } catch (e: Exception) {
            e.printStackTrace()
            return null
        }
    }

    /**
     * Runs on the scan thread. It gathers in discovered the IDs of every stored or newly inserted
     * audio song seen in this pass, then deletes the stored MediaStore songs outside that set.
     * lastScanStart moves forward only when the whole pass finishes, so after a failed or
     * cancelled pass the next scan parses the same files again.
     */
    fun syncMediaStore() {
        try {
            val db = database ?: return
            val resolver = MainApplication.context?.contentResolver ?: return
            // Queries the whole external Files collection, not only audio; rows are filtered by
            // file name below.
            val uri = MediaStore.Files.getContentUri("external")

            // With MediaStore syncing turned off, every song imported from MediaStore is removed
            if (!retrieveLibraryItemsFromFileSystem) {
                val existing = db.songDao.getSongBasicInfosByFileSource(FileUtil.SourceType.MediaStore.value)
                    .map { it.songId }.toMutableList()
                if (existing.isNotEmpty()) {
                    Log.e(TAG, "delete ${existing.size} songs from db")
                    db.songDao.deleteSongsInBatches(existing)
                }
                return
            }

            val discovered = mutableSetOf<Int?>()
            // Taken before any row is read, in seconds to match DATE_MODIFIED, so a file changed
            // while this pass runs is read again next time.
            val scanStart = System.currentTimeMillis() / 1000
            val projection = arrayOf(
                MediaStore.Files.FileColumns._ID,
                MediaStore.Files.FileColumns.DISPLAY_NAME,
                MediaStore.Files.FileColumns.DATE_MODIFIED,
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) MediaStore.Files.FileColumns.RELATIVE_PATH else MediaStore.Files.FileColumns.DATA
            )
            val cursor = resolver.query(uri, projection, null, null, null) ?: return

            cursor.use { c ->
                val idCol = c.getColumnIndexOrThrow(MediaStore.Files.FileColumns._ID)
                val nameCol = c.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DISPLAY_NAME)
                val dateCol = c.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATE_MODIFIED)
                val pathCol = c.getColumnIndexOrThrow(if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) MediaStore.Files.FileColumns.RELATIVE_PATH else MediaStore.Files.FileColumns.DATA)

                while (c.moveToNext()) {
                    // Thread.sleep calls in this method are also where an interrupt from stopScan
                    // takes effect and ends the scan through the catch.
                    if (throttleScan) Thread.sleep(200)

                    val id = c.getLong(idCol)
                    val pathValue = c.getString(pathCol)
                    var rawName = c.getString(nameCol) ?: ""
                    // On Android 10 and later a row without a name is skipped; older versions take
                    // the name from the last segment of DATA.
                    if (rawName.isEmpty()) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) continue
                        rawName = FileUtil.getLastPathSegment(pathValue)
                    }
                    if (!MediaFileFilter.isAudioFile(File(rawName))) continue

                    val fileName = rawName
                    // The folder name comes from the relative path itself on Android 10 and later,
                    // and from the parent of the DATA path before that.
                    val fileParentName = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                        FileUtil.getLastPathSegment(pathValue)
                    else FileUtil.getLastPathSegment(FileUtil.getParentPath(pathValue))

                    // The content URI string identifies a song across scans; it is matched against
                    // stored paths just below.
                    val contentUri = ContentUris.withAppendedId(uri, id)
                    val path = contentUri.toString()

                    // A song already stored for this URI is recorded so the deletion pass keeps
                    // it, and is parsed again only when its file changed since the last scan
                    // began; it is then updated in place under its ID.
                    val existingSongId = db.songDao.findSongId(path, FileUtil.SourceType.MediaStore.value)
                    if (existingSongId != null) {
                        discovered.add(existingSongId)
                        // For example, with lastScanStart 1000 a file dated 999 is skipped, while
                        // one dated 1000 is parsed again.
                        if (c.getLong(dateCol) < lastScanStart) continue
                    }

                    // A file whose tags cannot be read is skipped. If it was already stored, its
                    // ID is in discovered, so its row stays as it was.
                    val song = buildSong(existingSongId, fileName, contentUri, fileParentName, null) ?: continue
                    // Updates continue straight to the next row; the 20 ms pause applies only
                    // after an insert.
                    if (existingSongId != null) { db.songDao.updateSong(song); continue }
                    val newId = db.songDao.insertSong(song)
                    if (newId != null) {
                        discovered.add(newId.toInt())
                    }
                    Thread.sleep(20)
                }
            }

            // Deletion pass: a stored MediaStore song is removed when this pass did not see it or
            // when it has no path.
            val toDelete = mutableListOf<Int>()
            for (entry in db.songDao
                .getSongBasicInfosByFileSource(FileUtil.SourceType.MediaStore.value)) {
                if (throttleScan) Thread.sleep(200)
                // The 1 ms sleep for each entry also gives an interrupt from stopScan a point at
                // which to stop this pass.
                Thread.sleep(1)

                if (!discovered.contains(entry.songId)) {
                    toDelete.add(entry.songId)
                    continue
                }
                if (entry.path == null) {
                    toDelete.add(entry.songId)
                }
            }
            if (toDelete.isNotEmpty()) {
                Log.e(TAG, "delete ${toDelete.size} songs from db")
                db.songDao.deleteSongsInBatches(toDelete)
            }
            // Reached only after a complete pass, including the deletions.
            lastScanStart = scanStart
            Log.e(TAG, "done!")
        } catch (e: Exception) {
            e.printStackTrace()
            // Only a cancellation leaves as InterruptedException, which runScan then swallows. Any
            // other error is printed and the scan ends quietly with lastScanStart unchanged.
            if (scanCancelled.get()) throw InterruptedException()
        }
    }

}
