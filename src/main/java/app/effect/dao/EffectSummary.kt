package app.effect.dao

import java.util.Date

/**
 * One row of the custom effect list (CustomEffectDao.getAllEffects): the Effect columns without
 * the two JSON columns.
 */
data class EffectSummary(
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
    val effectOrder: Int
)
