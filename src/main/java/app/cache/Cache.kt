package app.cache

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import java.util.Date

/**
 * One cached copy of a network file, stored as cacheBasePath/cacheFileName and found by source,
 * sourceIdentifier, path and fileId. fileSize is the size of the complete file; a file on disk
 * that is still shorter is being written. A row marked isDeletePending is no longer served and
 * its file is removed when the limits are next applied.
 */
@Entity(
    tableName = "Cache",
    indices = [
        Index(value = ["cacheBasePath"], name = "cacheBasePathIndex"),
        Index(value = ["cacheFileName"], name = "cacheFileNameIndex"),
        Index(value = ["source", "sourceIdentifier", "path", "fileId"], name = "sourceInfoIndex"),
        Index(value = ["cachedDate"], name = "cachedDateIndex")
    ]
)
data class Cache(

    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = "cacheId")
    val cacheId: Int = 0,

    @ColumnInfo(name = "cacheBasePath")
    val cacheBasePath: String,

    @ColumnInfo(name = "cacheFileName")
    val cacheFileName: String,

    @ColumnInfo(name = "source")
    val source: String,

    @ColumnInfo(name = "sourceIdentifier")
    val sourceIdentifier: String,

    @ColumnInfo(name = "name")
    val name: String,

    @ColumnInfo(name = "path")
    val path: String?,

    @ColumnInfo(name = "fileId")
    val fileId: String?,

    @ColumnInfo(name = "fileSize")
    val fileSize: Long,

    @ColumnInfo(name = "isDeletePending", defaultValue = "0")
    val isDeletePending: Boolean = false,

    @ColumnInfo(name = "cachedDate")
    val cachedDate: Date
)
