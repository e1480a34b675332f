/*
 * Holds one artist's name together with its song count.
 */
package app.library

data class Artist(
    val artistName: String?, val numSongs: Int
)
