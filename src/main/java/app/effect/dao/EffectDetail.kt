package app.effect.dao

import java.util.Date

/**
 * A whole Effect row as read back by CustomEffectDao.getEffect, with both JSON columns.
 */
data class EffectDetail(
    val effectId: Int,
    val effectCode: String?,
    val parentEffectCode: String?,
    val userCode: String?,
    val name: String,
    val username: String?,
    val description: String?,
    val tags: String?,
    val createdAt: Date,
    val updatedAt: Date,
    val effectDataInfo: String,
    val effectArray: String,
    val effectOrder: Int
)
