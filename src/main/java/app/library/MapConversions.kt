/*
 * Turns library records into string-keyed maps whose keys match the property names, so callers can
 * pass them on as plain key-value data instead of typed objects.
 */
package app.library

import java.io.Serializable

/**
 * Null names stay in the map as null values rather than being left out.
 */
fun Album.toAlbumMap(): Map<String, Any?> =
    mutableMapOf<String, Any?>(
        "albumName" to albumName,
        "albumArtistName" to albumArtistName,
        "numSongs" to numSongs,
    )

fun Artist.toArtistMap(): Map<String, Any?> =
    mutableMapOf<String, Any?>(
        "artistName" to artistName,
        "numSongs" to numSongs
    )

fun Genre.toGenreMap(): Map<String, Any?> =
    mutableMapOf<String, Any?>(
        "genreName" to genreName,
        "numSongs" to numSongs
    )

/**
 * Values can be typed Serializable because every Song property is an Int, String, Double or
 * ByteArray, or null.
 */
fun Song.toSongMap(): Map<String, Serializable?> =
    mutableMapOf<String, Serializable?>(
        "songId" to songId,
        "name" to name,
        "fileSource" to fileSource,

        "fileName" to fileName,
        "fileParentName" to fileParentName,

        "path" to path,

        "artistName" to artistName,
        "albumName" to albumName,
        "albumArtistName" to albumArtistName,
        "genreName" to genreName,

        "discNo" to discNo,
        "trackNo" to trackNo,
        "duration" to duration,

        "iPodSongIdentifier" to iPodSongIdentifier,

        "artworkThumbnail" to artworkThumbnail
    )
