/*
 * Holds a song's id and file location fields plus its artwork thumbnail.
 */
package app.library

data class SongBasicInfoAndArtworkThumbnail(
    val songId: Int,
    val fileSource: String,

    val fileName: String?,
    val fileParentName: String?,

    val path: String?,

    val artworkThumbnail: ByteArray?
)
