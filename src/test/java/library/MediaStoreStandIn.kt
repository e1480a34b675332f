package library

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.pm.ProviderInfo
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowContentResolver
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileNotFoundException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import javax.imageio.ImageIO

/**
 * Stand-in for the device's media store (authority `media`), which Robolectric lacks: every file
 * under the root folder is one row of each collection (content://media/<volume>/file,
 * .../audio/media...), with its path below [root] as RELATIVE_PATH (root/Music/A/x.flac gives
 * "Music/A/"). A file keeps its _ID while it exists; new files get new ids, so removing and
 * adding files between scans looks to the app as it does on a phone. Rows can be read and
 * opened, not written. Created without a folder (as the calls-file line
 * `provider library.MediaStoreStandIn media` does), it serves the folder named by -Dmedia, or
 * else the sample songs, made in the app's files.
 */
class MediaStoreStandIn(private val folder: File? = null) : ContentProvider() {

    companion object {
        /** Registers a media store over [root] for the running Robolectric app. */
        fun install(root: File): MediaStoreStandIn {
            val provider = MediaStoreStandIn(root)
            provider.attachInfo(RuntimeEnvironment.getApplication(), ProviderInfo().apply {
                authority = MediaStore.AUTHORITY
                exported = true
            })
            ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, provider)
            return provider
        }

        /**
         * The three sample songs a run gets without -Dmedia (Music/Blue: Alpha and Bravo by Ann,
         * Jazz; Music/Red: Charlie by Bob, Rock; Bravo and Charlie with cover art).
         */
        fun writeSamples(root: File) {
            writeSong(File(root, "Music/Blue/a.flac"), "Alpha", "Ann", "Blue", "Jazz", 1)
            writeSong(File(root, "Music/Blue/b.flac"), "Bravo", "Ann", "Blue", "Jazz", 2, art = 300)
            writeSong(File(root, "Music/Red/c.flac"), "Charlie", "Bob", "Red", "Rock", 1, art = 40)
        }

        /**
         * Writes a FLAC file (stream info, Vorbis comments and, with [art], a front-cover PNG of
         * that size; no audio frames) as a tagger would.
         */
        fun writeSong(
            file: File, title: String, artist: String?, album: String?, genre: String?,
            track: Int? = null, albumArtist: String? = null, art: Int? = null, seconds: Int = 3
        ): File {
            file.parentFile?.mkdirs()
            val out = ByteArrayOutputStream()
            out.write("fLaC".toByteArray())
            val info = ByteBuffer.allocate(34)
            info.putShort(4096).putShort(4096).put(ByteArray(6))
            // 44100 Hz, 2 channels, 16 bits, total samples: 20 + 3 + 5 + 36 bits
            val samples = 44100L * seconds
            val packed = (44100L shl 44) or (1L shl 41) or (15L shl 36) or samples
            info.putLong(packed).put(ByteArray(16))
            val comments = listOfNotNull(
                "TITLE=$title", artist?.let { "ARTIST=$it" }, album?.let { "ALBUM=$it" },
                genre?.let { "GENRE=$it" }, track?.let { "TRACKNUMBER=$it" },
                albumArtist?.let { "ALBUMARTIST=$it" })
            val vendor = "stand-in".toByteArray()
            val c = ByteBuffer.allocate(8 + vendor.size + comments.sumOf { 4 + it.toByteArray().size })
                .order(ByteOrder.LITTLE_ENDIAN)
            c.putInt(vendor.size).put(vendor).putInt(comments.size)
            comments.forEach { c.putInt(it.toByteArray().size).put(it.toByteArray()) }
            val blocks = mutableListOf(0 to info.array(), 4 to c.array())
            if (art != null) blocks.add(6 to picture(png(art)))
            blocks.forEachIndexed { i, (type, body) ->
                val last = if (i == blocks.size - 1) 0x80 else 0
                out.write(ByteBuffer.allocate(4).putInt(((type or last) shl 24) or body.size).array())
                out.write(body)
            }
            file.writeBytes(out.toByteArray())
            return file
        }

        private fun png(size: Int): ByteArray {
            val image = BufferedImage(size, size, BufferedImage.TYPE_INT_RGB)
            for (x in 0 until size) for (y in 0 until size) image.setRGB(x, y, (x * 255 / size) shl 16 or 0x3060)
            return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
        }

        private fun picture(png: ByteArray): ByteArray {
            val mime = "image/png".toByteArray()
            return ByteBuffer.allocate(32 + mime.size + png.size)
                .putInt(3).putInt(mime.size).put(mime).putInt(0)
                .putInt(0).putInt(0).putInt(24).putInt(0).putInt(png.size).put(png).array()
        }
    }

    private val ids = mutableMapOf<String, Long>()
    private var nextId = 1L

    lateinit var root: File
        private set

    override fun onCreate(): Boolean {
        root = folder ?: System.getProperty("media")?.let { File(it) }
            ?: File(context!!.filesDir, "media").also { if (!it.exists()) writeSamples(it) }
        root.mkdirs()
        return true
    }

    private class Row(val id: Long, val file: File, val relativePath: String)

    @Synchronized
    private fun rows(): List<Row> {
        val files = root.walkTopDown().filter { it.isFile }.sortedBy { it.path }.toList()
        ids.keys.retainAll(files.map { it.path }.toSet())
        return files.map { f ->
            val id = ids.getOrPut(f.path) { nextId++ }
            val parent = f.parentFile!!.relativeTo(root).path
            Row(id, f, if (parent.isEmpty()) "" else "$parent/")
        }
    }

    /** The row an item address (…/<id>) names; null for a collection address. */
    private fun rowsFor(uri: Uri): List<Row> {
        val id = uri.lastPathSegment?.toLongOrNull() ?: return rows()
        return rows().filter { it.id == id }
    }

    private fun mimeType(file: File): String = when (file.extension.lowercase()) {
        "flac" -> "audio/flac"
        "wav" -> "audio/x-wav"
        "ogg", "opus" -> "audio/ogg"
        "mp3" -> "audio/mpeg"
        "m4a" -> "audio/mp4"
        else -> "application/octet-stream"
    }

    private fun value(row: Row, column: String): Any? = when (column) {
        MediaStore.MediaColumns._ID -> row.id
        MediaStore.MediaColumns.DISPLAY_NAME -> row.file.name
        MediaStore.MediaColumns.RELATIVE_PATH -> row.relativePath
        MediaStore.MediaColumns.DATA -> row.file.absolutePath
        MediaStore.MediaColumns.SIZE -> row.file.length()
        MediaStore.MediaColumns.MIME_TYPE -> mimeType(row.file)
        MediaStore.MediaColumns.TITLE -> row.file.nameWithoutExtension
        MediaStore.MediaColumns.DATE_MODIFIED -> row.file.lastModified() / 1000
        MediaStore.Files.FileColumns.MEDIA_TYPE ->
            if (mimeType(row.file).startsWith("audio/")) MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO
            else MediaStore.Files.FileColumns.MEDIA_TYPE_NONE
        "last_modified" -> row.file.lastModified()
        "flags" -> 0
        else -> null
    }

    /**
     * Answers any projection from the columns above; a selection of `column=?` terms joined by
     * AND is matched against them, as text.
     */
    override fun query(
        uri: Uri, projection: Array<out String>?, selection: String?,
        selectionArgs: Array<out String>?, sortOrder: String?
    ): Cursor {
        val columns = projection ?: arrayOf(
            MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME,
            MediaStore.MediaColumns.RELATIVE_PATH, MediaStore.MediaColumns.SIZE,
            MediaStore.MediaColumns.MIME_TYPE
        )
        val terms = selection?.split(Regex("(?i)\\s+AND\\s+"))?.map {
            it.substringBefore("=").trim()
        } ?: emptyList()
        val cursor = MatrixCursor(columns)
        for (row in rowsFor(uri)) {
            val matches = terms.withIndex().all { (i, column) ->
                value(row, column)?.toString() == selectionArgs?.getOrNull(i)
            }
            if (matches) cursor.addRow(columns.map { value(row, it) })
        }
        return cursor
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val row = rowsFor(uri).singleOrNull() ?: throw FileNotFoundException(uri.toString())
        return ParcelFileDescriptor.open(row.file, ParcelFileDescriptor.parseMode(mode))
    }

    override fun getType(uri: Uri): String? {
        if (uri.lastPathSegment?.toLongOrNull() == null) return "vnd.android.cursor.dir/file"
        return rowsFor(uri).singleOrNull()?.let { mimeType(it.file) }
    }

    /** The item address of [file] in the Files collection, as the scan stores it. */
    fun uriOf(file: File): Uri = ContentUris.withAppendedId(
        MediaStore.Files.getContentUri("external"), rows().first { it.file == file }.id)

    override fun insert(uri: Uri, values: ContentValues?): Uri? = throw UnsupportedOperationException()
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int =
        throw UnsupportedOperationException()
    override fun update(
        uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?
    ): Int = throw UnsupportedOperationException()
}
