/*
 * Turns the two read models of an effect row into string-keyed maps for Dart. An EffectDetail
 * gives the full form, with a nested effectData entry holding both JSON columns parsed. An
 * EffectSummary gives the same top-level keys without effectData. Both format the two dates with
 * TimeAndIdUtil.formatIso8601 and keep each key even when its value is null.
 */
package app.effect.dao

import app.errors.JsonStore
import app.errors.TimeAndIdUtil

/**
 * Maps rows to the maps sent to Dart. The keys follow the sharing server's effect info
 * (effectCode, parentEffectCode, userCode, name, username, description, effectData), the form
 * that CustomEffectManager.saveServerEffect reads.
 */
object EffectMapper {

    fun toMap(effect: EffectDetail): Map<String, Any?> {
        // When JsonStore.parseJson yields null for a column, an empty HashMap or an empty
        // ArrayList takes its place. The nested effectData entry therefore always holds both keys.
        return mapOf(
            "effectId" to effect.effectId,
            "effectCode" to effect.effectCode,
            "parentEffectCode" to effect.parentEffectCode,
            "userCode" to effect.userCode,
            "name" to effect.name,
            "username" to effect.username,
            "description" to effect.description,
            "tags" to effect.tags,
            "createdAt" to TimeAndIdUtil.formatIso8601(effect.createdAt),
            "updatedAt" to TimeAndIdUtil.formatIso8601(effect.updatedAt),
            "effectOrder" to effect.effectOrder,
            "effectData" to mapOf(
                "effectDataInfo" to (JsonStore.parseJson(effect.effectDataInfo) ?: HashMap<String, Any>()),
                "effectArray" to (JsonStore.parseJson(effect.effectArray) ?: ArrayList<Any>())
            )
        )
    }

    fun toMap(effect: EffectSummary): Map<String, Any?> {
        // Each key here also appears in the detail map, so a Dart reader of the list can use one
        // parser for both shapes and treat effectData as optional.
        return mapOf(
            "effectId" to effect.effectId,
            "effectCode" to effect.effectCode,
            "parentEffectCode" to effect.parentEffectCode,
            "userCode" to effect.userCode,
            "name" to effect.name,
            "username" to effect.username,
            "description" to effect.description,
            "tags" to effect.tags,
            "createdAt" to TimeAndIdUtil.formatIso8601(effect.createdAt),
            "updatedAt" to TimeAndIdUtil.formatIso8601(effect.updatedAt),
            "effectOrder" to effect.effectOrder
        )
    }
}
