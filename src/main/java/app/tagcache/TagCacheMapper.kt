/*
 * Converts between cache shapes. toTagCache adds an existing id to an insertion so that it
 * replaces that row. toMap flattens a row into a string-keyed map of Serializable values whose
 * keys equal the column names.
 */
package app.tagcache

import app.errors.TimeAndIdUtil
import java.io.Serializable

fun TagCacheForInsertion.toTagCache(tagCacheId: Int): TagCache { return TagCache(
    tagCacheId = tagCacheId,
    source = source,
    sourceIdentifier = sourceIdentifier,
    path = path,
    fileId = fileId,
    fileName = fileName,
    fileSize = fileSize,
    fileLastModifiedDate = fileLastModifiedDate,
    cachedDate = cachedDate,
    name = name,
    artistName = artistName,
    albumName = albumName,
    albumArtistName = albumArtistName,
    genreName = genreName,
    discNo = discNo,
    trackNo = trackNo,
    duration = duration,
    artworkThumbnail = artworkThumbnail
) }

/**
 * Dates are emitted as strings from TimeAndIdUtil.formatIso8601, not as Date objects. Nullable
 * columns stay in the map with null values rather than being omitted.
 */
fun TagCache.toMap(): Map<String, Serializable?> { return mapOf(
    "tagCacheId" to tagCacheId,
    "source" to source,
    "sourceIdentifier" to sourceIdentifier,
    "path" to path,
    "fileId" to fileId,
    "fileName" to fileName,
    "fileSize" to fileSize,
    "fileLastModifiedDate" to TimeAndIdUtil.formatIso8601(fileLastModifiedDate),
    "cachedDate" to TimeAndIdUtil.formatIso8601(cachedDate),

    "name" to name,
    "artistName" to artistName,
    "albumName" to albumName,
    "albumArtistName" to albumArtistName,
    "genreName" to genreName,
    "discNo" to discNo,
    "trackNo" to trackNo,
    "duration" to duration,

    "artworkThumbnail" to artworkThumbnail
) }
