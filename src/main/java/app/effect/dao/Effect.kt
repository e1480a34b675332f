package app.effect.dao

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import java.util.Date

/**
 * One user effect. The components live in effectArray (a JSON array of component maps) and the
 * effect's own settings in effectDataInfo (a JSON object). effectOrder is the position in the
 * custom effect list.
 */
@Entity(
    tableName = "Effect",
    indices = [
        Index(value = ["name"], name = "nameIndex"),
        Index(value = ["effectOrder"], name = "effectOrderIndex")
    ]
)
data class Effect(

    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = "effectId")
    val effectId: Int = 0,

    // 分享服务器上的编号
    @ColumnInfo(name = "serverEffectCode")
    val effectCode: String? = null,

    @ColumnInfo(name = "serverParentEffectCode")
    val parentEffectCode: String? = null,

    @ColumnInfo(name = "serverUserCode")
    val userCode: String? = null,

    @ColumnInfo(name = "name")
    val name: String,

    @ColumnInfo(name = "author")
    val username: String? = null,

    @ColumnInfo(name = "description")
    val description: String? = null,

    @ColumnInfo(name = "tags")
    val tags: String? = null,

    @ColumnInfo(name = "createdDate")
    val createdAt: Date,

    @ColumnInfo(name = "modifiedDate")
    val updatedAt: Date,

    @ColumnInfo(name = "effectDataInfoJson")
    val effectDataInfo: String = "{}",

    @ColumnInfo(name = "effectArrayJson")
    val effectArray: String,

    @ColumnInfo(name = "effectOrder")
    val effectOrder: Int = 0
)
