/*
 * Holds one album's name, its album artist and its song count.
 */
package app.library

data class Album(
    val albumName: String?,
    val albumArtistName: String?,
    val numSongs: Int,
)
