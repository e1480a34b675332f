/*
 * Holds one playlist entry as up to three optional info maps (file, library database, tags) plus a
 * random long identity, and derives display text from them in a fixed priority order. Items are
 * created empty, from a database record, from file info passed through FileUtil.filterFileInfo, or
 * rebuilt from the map that toMap writes, which carries the identifier across so the rebuilt item
 * equals the original. The resolved title, subtitle, album, artist and artwork URI feed
 * toMediaMetadata and toMediaItem for media2. Equality and hashing look only at the identifier, so
 * two items with identical maps differ unless they share it.
 */
package me.tortalor.capricciolib.audio

import androidx.media2.common.MediaItem
import androidx.media2.common.MediaMetadata
import file.FileUtil
import java.util.HashMap
import java.util.Random
import library.LibraryUtil
import me.tortalor.capricciolib.library.LibraryArtworkContentProvider
import app.errors.ValueConverter

class AudioPlaylistItem {
    /**
     * A fresh random value per instance; it is replaced only when the map constructor finds a
     * "longIdentifier" entry.
     */
    private var longIdentifier: Long = Random().nextLong()

    var fileInfo: Map<String, Any?>? = null
    var dbInfo: Map<String, Any?>? = null
    var tagInfo: Map<String, Any?>? = null

    constructor() {}

    /**
     * Rebuilds an item from the shape toMap produces, with every key optional. A value of the
     * wrong type (or a null identifier) throws, is caught and printed, and leaves fields assigned
     * before the failure set while the rest keep their defaults.
     */
    @Suppress("UNCHECKED_CAST")
    constructor(info: Map<String, Any?>) {
        try {
            if (info.containsKey("longIdentifier")) {
                longIdentifier = info["longIdentifier"] as Long
            }

            if (info.containsKey("fileInfo")) {
                fileInfo = info["fileInfo"] as Map<String, Any?>?
            }

            if (info.containsKey("dbInfo")) {
                dbInfo = info["dbInfo"] as Map<String, Any?>?
            }

            if (info.containsKey("tagInfo")) {
                tagInfo = info["tagInfo"] as Map<String, Any?>?
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    companion object {
        private const val TAG = "AudioPlaylistItem"

        fun fromDbInfo(dbInfo: Map<String, Any?>): AudioPlaylistItem {
            val result = AudioPlaylistItem()

            result.dbInfo = dbInfo

            return result
        }

        fun fromFileInfo(fileInfo: Map<String, Any?>): AudioPlaylistItem {
            val result = AudioPlaylistItem()

            result.fileInfo = FileUtil.filterFileInfo(fileInfo)

            return result
        }
    }

    /**
     * Title and subtitle are always put, album and artist only when resolved, and the artwork URI
     * only when dbInfo has a "songId" that converts to Long; that id is narrowed with toInt, so
     * values outside Int range are truncated.
     */
    fun toMediaMetadata(): MediaMetadata {
        val builder = MediaMetadata.Builder()
            .putString(MediaMetadata.METADATA_KEY_TITLE, getActualTitle())
            .putString(MediaMetadata.METADATA_KEY_DISPLAY_SUBTITLE, getActualSubtitle())

        val albumName = getAlbumName()

        if (albumName != null)
            builder.putString(MediaMetadata.METADATA_KEY_ALBUM, albumName)

        val artistName = getArtistName()

        if (artistName != null)
            builder.putString(MediaMetadata.METADATA_KEY_ARTIST, artistName)

        builder.putLong(MediaMetadata.METADATA_KEY_PLAYABLE, 1)

        val dbInfo = this.dbInfo

        if (dbInfo != null && dbInfo.containsKey("songId")) {
            val songId = ValueConverter.toLong(dbInfo["songId"])

            if (songId != null)
            {
                val imageUri = LibraryArtworkContentProvider.getAudioArtworkUri(songId.toInt()).toString()

                builder.putString(MediaMetadata.METADATA_KEY_DISPLAY_ICON_URI, imageUri)
            }
        }

        return builder.build()
    }

    /**
     * Sources are tried database, then tags, then the file's ParentName entry. Key presence
     * decides the source, not the value: a present key holding null returns null without falling
     * through to the next map.
     */
    fun getAlbumName(): String? {
        val dbInfo = this.dbInfo

        if (dbInfo != null && dbInfo.containsKey("albumName")) {
            return ValueConverter.toStringOrNull(dbInfo["albumName"])
        }

        val tagInfo = this.tagInfo

        if (tagInfo != null && tagInfo.containsKey(AudioTagKeys.TagKey.AlbumTitle.value)) {
            return ValueConverter.toStringOrNull(tagInfo[AudioTagKeys.TagKey.AlbumTitle.value])
        }

        val fileInfo = this.fileInfo

        if (fileInfo != null && fileInfo.containsKey(FileUtil.InfoKey.ParentName.value)) {
            return ValueConverter.toStringOrNull(fileInfo[FileUtil.InfoKey.ParentName.value])
        }

        return null
    }

    /**
     * Same precedence as getAlbumName, but with no file-info fallback.
     */
    fun getArtistName(): String? {
        val dbInfo = this.dbInfo

        if (dbInfo != null && dbInfo.containsKey("artistName")) {
            return ValueConverter.toStringOrNull(dbInfo["artistName"])
        }

        val tagInfo = this.tagInfo

        if (tagInfo != null && tagInfo.containsKey(AudioTagKeys.TagKey.Artist.value)) {
            return ValueConverter.toStringOrNull(tagInfo[AudioTagKeys.TagKey.Artist.value])
        }

        return null
    }

    override fun equals(other: Any?): Boolean {
        if (other !is AudioPlaylistItem) {
            return false
        }

        return other.longIdentifier == longIdentifier
    }

    override fun hashCode(): Int {
        return longIdentifier.hashCode()
    }

    /**
     * Tag info is never consulted here; database info is turned into file info through
     * LibraryUtil.resolveFileInfo.
     */
    fun getPreferredInfo(): Map<String, Any?>? {
        if (fileInfo != null) {
            return fileInfo
        }

        if (dbInfo != null) {
            return LibraryUtil.resolveFileInfo(dbInfo ?: HashMap())
        }

        return null
    }

    /**
     * Unlike the album and artist lookups, only the map being non-null is checked, so a dbInfo
     * without "name" returns whatever toStringOrNull gives for a missing entry instead of trying
     * tags or file info.
     */
    fun getActualTitle(): String? {
        if (this.dbInfo != null) {
            return ValueConverter.toStringOrNull(dbInfo!!["name"])
        }

        if (tagInfo != null) {
            return ValueConverter.toStringOrNull(tagInfo!![AudioTagKeys.TagKey.Title.value])
        }

        if (fileInfo != null) {
            return ValueConverter.toStringOrNull(fileInfo!![FileUtil.InfoKey.Name.value])
        }

        return null
    }

    /**
     * Missing names count as empty: artist "A" and album "B" give "A - B", album alone gives "B",
     * and neither gives "".
     */
    fun getActualSubtitle(): String {
        val artistName = getArtistName() ?: ""
        val albumName = getAlbumName() ?: ""

        if (artistName.isNotEmpty() && albumName.isNotEmpty())
        {
            return "$artistName - $albumName"
        }
        else if (artistName.isNotEmpty())
        {
            return artistName
        }

        return albumName
    }

    /**
     * With includeId false the identifier is left out, so an item rebuilt from the map gets a new
     * random identity and is not equal to this one. Null maps are omitted rather than stored as
     * null.
     */
    fun toMap(includeId: Boolean = true): Map<String, Any> {
        val result: MutableMap<String, Any> = HashMap()

        if (includeId) {
            result["longIdentifier"] = longIdentifier
        }

        if (fileInfo != null) {
            result["fileInfo"] = fileInfo!!
        }

        if (dbInfo != null) {
            result["dbInfo"] = dbInfo!!
        }

        if (tagInfo != null) {
            result["tagInfo"] = tagInfo!!
        }

        return result
    }

    /**
     * Only metadata is set on the built item.
     */
    fun toMediaItem(): MediaItem {
        val metadata = this.toMediaMetadata()

        val builder = MediaItem.Builder()
            .setMetadata(metadata)

        return builder.build()
    }
}
