package app.tagcache

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import java.util.Date

/**
 * Each unique index lets a (source, sourceIdentifier, path) or (source, sourceIdentifier, fileId)
 * triple match at most one row. SQLite treats NULLs as distinct, so many rows may leave path or
 * fileId null.
 */
@Entity(
    tableName = "TagCache",
    indices = [
        Index(
            value = ["source", "sourceIdentifier", "path"],
            unique = true,
            name = "idx_tagcache_source_path"
        ),
        Index(
            value = ["source", "sourceIdentifier", "fileId"],
            unique = true,
            name = "idx_tagcache_source_fileid"
        )
    ]
)
data class TagCache(

    // 主键
    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = "tagCacheId")
    val tagCacheId: Int,

    // 歌曲来源
    @ColumnInfo(name = "source")
    val source: String,

    @ColumnInfo(name = "sourceIdentifier")
    val sourceIdentifier: String,

    // 文件路径
    @ColumnInfo(name = "path")
    val path: String?,

    // 文件 ID
    @ColumnInfo(name = "fileId")
    val fileId: String?,

    @ColumnInfo(name = "fileName")
    val fileName: String,

    @ColumnInfo(name = "fileSize")
    val fileSize: Long,

    @ColumnInfo(name = "fileLastModifiedDate")
    val fileLastModifiedDate: Date,

    // 缓存日期
    @ColumnInfo(name = "cachedDate")
    val cachedDate: Date,

    // 歌曲信息
    @ColumnInfo(name = "name")
    val name: String,

    @ColumnInfo(name = "artistName")
    val artistName: String?,

    @ColumnInfo(name = "albumName")
    val albumName: String?,

    @ColumnInfo(name = "albumArtistName")
    val albumArtistName: String?,

    @ColumnInfo(name = "genreName")
    val genreName: String?,

    @ColumnInfo(name = "discNo")
    val discNo: String?,

    @ColumnInfo(name = "trackNo")
    val trackNo: String?,

    @ColumnInfo(name = "duration")
    val duration: Double?,

    // 封面缩略图
    @ColumnInfo(name = "artworkThumbnail")
    val artworkThumbnail: ByteArray?
)
