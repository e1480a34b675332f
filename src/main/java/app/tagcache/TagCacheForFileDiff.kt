/*
 * Carries a file's cache key, size and modification date for hasChanged.
 */
package app.tagcache

import java.util.Date

data class TagCacheForFileDiff(
    val source: String,
    val sourceIdentifier: String,
    val path: String?,
    val fileId: String?,
    val fileSize: Long,
    val fileLastModifiedDate: Date
)
