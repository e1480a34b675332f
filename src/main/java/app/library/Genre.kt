/*
 * Holds one genre's name together with its song count.
 */
package app.library

data class Genre(
    val genreName: String?, val numSongs: Int
)
