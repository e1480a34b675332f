/*
 * Holds every TagCache column except tagCacheId, so Room generates the id on insert. For updates,
 * TagCacheDao.save finds the existing id and converts this through toTagCache.
 */
package app.tagcache

import java.util.Date

data class TagCacheForInsertion(
    val source: String,
    val sourceIdentifier: String,
    val path: String?,
    val fileId: String?,
    val fileName: String,
    val fileSize: Long,
    val fileLastModifiedDate: Date,
    val cachedDate: Date,

    val name: String,
    val artistName: String?,
    val albumName: String?,
    val albumArtistName: String?,
    val genreName: String?,
    val discNo: String?,
    val trackNo: String?,
    val duration: Double?,

    val artworkThumbnail: ByteArray?
)
