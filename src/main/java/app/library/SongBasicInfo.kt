/*
 * Holds a song's id and file location fields, with no tags or artwork.
 */
package app.library

data class SongBasicInfo(
    val songId: Int,
    val fileSource: String,

    val fileName: String?,
    val fileParentName: String?,

    val path: String?
)
