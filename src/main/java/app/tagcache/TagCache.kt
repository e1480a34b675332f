package app.tagcache

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import java.util.Date

/**
 * Path and fileId are each unique within one source and sourceIdentifier. SQLite treats NULLs as
 * distinct, so many rows may lack a path or a fileId.
 */
@Entity(
    tableName = "TagCache",
    indices = [
        Index(
            value = ["source", "source_identifier", "path"],
            unique = true,
            name = "idx_tagcache_source_path"
        ),
        Index(
            value = ["source", "source_identifier", "file_id"],
            unique = true,
            name = "idx_tagcache_source_fileid"
        )
    ]
)
/**
 * As a data class holding a ByteArray, equals and hashCode compare the artwork by reference, not
 * content.
 */
data class TagCache(

    // 主键
    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = "tagcache_id")
    val tagCacheId: Int,

    // 歌曲来源
    @ColumnInfo(name = "source")
    val source: String,

    @ColumnInfo(name = "source_identifier")
    val sourceIdentifier: String,

    // 文件路径
    @ColumnInfo(name = "path")
    val path: String?,

    // 文件 ID
    @ColumnInfo(name = "file_id")
    val fileId: String?,

    @ColumnInfo(name = "file_name")
    val fileName: String,

    @ColumnInfo(name = "file_size")
    val fileSize: Long,

    @ColumnInfo(name = "file_last_modified_date")
    val fileLastModifiedDate: Date,

    // 缓存日期
    @ColumnInfo(name = "cached_date")
    val cachedDate: Date,

    // 歌曲信息
    @ColumnInfo(name = "name")
    val name: String,

    @ColumnInfo(name = "artist_name")
    val artistName: String?,

    @ColumnInfo(name = "album_name")
    val albumName: String?,

    @ColumnInfo(name = "album_artist_name")
    val albumArtistName: String?,

    @ColumnInfo(name = "genre_name")
    val genreName: String?,

    @ColumnInfo(name = "disc_no")
    val discNo: String?,

    @ColumnInfo(name = "track_no")
    val trackNo: String?,

    @ColumnInfo(name = "duration")
    val duration: Double?,

    // 封面缩略图
    @ColumnInfo(name = "artwork_thumbnail")
    val artworkThumbnail: ByteArray?
)
