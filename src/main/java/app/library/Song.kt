/*
 * Holds one song's full record: its identity, where its file lives, its tags, its track position,
 * its duration and an optional artwork thumbnail.
 */
package app.library

data class Song(
    var songId: Int?,

    val name: String,

    var fileSource: String,  // These can be vars (can be updated)

    var fileName: String?,
    var fileParentName: String?,

    var path: String?,

    val artistName: String?,
    val albumName: String?,
    val albumArtistName: String?,
    val genreName: String?,

    val discNo: String?,
    val trackNo: String?,
    val duration: Double?,

    val iPodSongIdentifier: String?,

    val artworkThumbnail: ByteArray?,
)
