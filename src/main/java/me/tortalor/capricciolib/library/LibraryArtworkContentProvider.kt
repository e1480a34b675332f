/*
 * Content provider that serves stored library thumbnails as read-only JPEG data. The companion
 * builds the content addresses, and lookUpThumbnail parses them back for both openFile and query.
 * The library lookup runs on one shared background thread while the caller blocks on its result.
 * openFile copies the bytes to a temporary cache file and returns a read-only descriptor to it,
 * while query reports only name and size. insert, delete and update each throw.
 */
package me.tortalor.capricciolib.library

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import library.LibraryManager
import java.io.File
import java.io.FileNotFoundException
import java.util.concurrent.Callable
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Serves the library's stored JPEG thumbnails, read-only, to media controllers and notifications:
 * content://<AUTHORITY>/song/<songId>, /album?albumName=&albumArtistName=, /artist?artistName=
 * and /genre?genreName=. A name left out of the address is null, as the library lookups take it.
 */
class LibraryArtworkContentProvider : ContentProvider() {

    companion object {
        const val AUTHORITY = "me.tortalor.capricciopro.libraryartwork"
        const val MIME_TYPE = "image/jpeg"

        private const val SONG = "song"
        private const val ALBUM = "album"
        private const val ARTIST = "artist"
        private const val GENRE = "genre"

        private const val ALBUM_NAME = "albumName"
        private const val ALBUM_ARTIST_NAME = "albumArtistName"
        private const val ARTIST_NAME = "artistName"
        private const val GENRE_NAME = "genreName"

        // Room refuses queries on the main thread, and an in-process caller opens the address on
        // its own thread, so the lookups run here.
        private val lookupExecutor: ExecutorService = Executors.newSingleThreadExecutor()

        private fun baseUri(kind: String): Uri.Builder =
            Uri.Builder().scheme("content").authority(AUTHORITY).appendPath(kind)

        /**
         * A null name adds no parameter, so getQueryParameter later returns null for it.
         */
        private fun Uri.Builder.appendName(key: String, value: String?): Uri.Builder =
            if (value != null) appendQueryParameter(key, value) else this

        fun createSongArtworkUri(songId: Int): Uri =
            baseUri(SONG).appendPath(songId.toString()).build()

        /**
         * Same address as createSongArtworkUri.
         */
        fun getAudioArtworkUri(songId: Int): Uri = createSongArtworkUri(songId)

        fun createAlbumArtworkUri(albumName: String?, albumArtistName: String?): Uri =
            baseUri(ALBUM).appendName(ALBUM_NAME, albumName).appendName(ALBUM_ARTIST_NAME, albumArtistName).build()

        fun createArtistArtworkUri(artistName: String?): Uri =
            baseUri(ARTIST).appendName(ARTIST_NAME, artistName).build()

        fun createGenreArtworkUri(genreName: String?): Uri =
            baseUri(GENRE).appendName(GENRE_NAME, genreName).build()
    }

    /**
     * Nothing to set up: each request opens its own lookup.
     */
    override fun onCreate(): Boolean = true

    /**
     * The thumbnail the address names, or null when the library has none.
     */
    private fun lookUpThumbnail(uri: Uri): ByteArray? {
        val segments = uri.pathSegments
        // The first path segment picks the kind. For example, song/17 looks up song 17, while
        // song/abc gives null from toIntOrNull and so no artwork.
        val entry = when (segments.firstOrNull()) {
            SONG -> segments.getOrNull(1)?.toIntOrNull()?.let { LibraryManager.getSongEntry(it) }
            // Without albumName there is no lookup even if albumArtistName is present. The artist
            // name alone may be null and is passed as such.
            ALBUM -> uri.getQueryParameter(ALBUM_NAME)?.let {
                LibraryManager.getAlbum(it, uri.getQueryParameter(ALBUM_ARTIST_NAME))
            }
            ARTIST -> uri.getQueryParameter(ARTIST_NAME)?.let { LibraryManager.getArtist(it) }
            GENRE -> uri.getQueryParameter(GENRE_NAME)?.let { LibraryManager.getGenre(it) }
            else -> null
        }
        return entry?.artworkThumbnail
    }

    /**
     * get() blocks the caller until the lookup finishes, and concurrent requests queue on the
     * single thread. A lookup exception comes out wrapped in ExecutionException.
     */
    private fun readThumbnail(uri: Uri): ByteArray? =
        lookupExecutor.submit(Callable { lookUpThumbnail(uri) }).get()

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor? {
        // Only exactly "r" is accepted; "rw" or "rwt" fail here before any lookup.
        if (mode != "r") throw FileNotFoundException("read-only: $uri")
        val bytes = readThumbnail(uri) ?: throw FileNotFoundException("no artwork: $uri")
        // The bytes go to a file that is removed again once opened; the descriptor keeps it
        // readable until the reader closes it.
        val folder = File(context!!.cacheDir, "libraryartwork").apply { mkdirs() }
        // createTempFile gives each request its own name, so simultaneous opens do not overwrite
        // each other.
        val file = File.createTempFile("artwork", ".jpg", folder)
        try {
            file.writeBytes(bytes)
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
        } finally {
            // Runs whether or not the write or open succeeded, so no temporary file is left
            // behind. An already opened descriptor still reads the unlinked file.
            file.delete()
        }
    }

    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?
    ): Cursor? {
        // An address with no artwork gives no cursor at all rather than an empty one.
        val bytes = readThumbnail(uri) ?: return null
        // Without a projection, only the display name and size columns are returned.
        val columns = projection ?: arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)
        val cursor = MatrixCursor(columns)
        cursor.addRow(columns.map {
            when (it) {
                // Only path segments are joined, so song/17 becomes "song-17.jpg" and every album
                // address becomes "album.jpg".
                OpenableColumns.DISPLAY_NAME -> "${uri.pathSegments.joinToString("-")}.jpg"
                // The size of the thumbnail in bytes; any other requested column is null.
                OpenableColumns.SIZE -> bytes.size.toLong()
                else -> null
            }
        })
        return cursor
    }

    /**
     * The same type is reported for every address, including ones with no artwork.
     */
    override fun getType(uri: Uri): String = MIME_TYPE

    override fun insert(uri: Uri, values: ContentValues?): Uri? =
        throw UnsupportedOperationException("read-only")

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int =
        throw UnsupportedOperationException("read-only")

    override fun update(
        uri: Uri,
        values: ContentValues?,
        selection: String?,
        selectionArgs: Array<out String>?
    ): Int = throw UnsupportedOperationException("read-only")
}
