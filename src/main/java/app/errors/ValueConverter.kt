/*
 * Turns loosely typed values, such as settings entries and parsed JSON, into Kotlin types. Each
 * method returns null for null input and when conversion throws. Known numeric types are handled
 * directly, and anything else is parsed from its toString().
 */
package app.errors

import kotlin.math.roundToInt
import kotlin.math.roundToLong

object ValueConverter {
    /**
     * Numbers count as true when they are nonzero. Other values go through String.toBoolean, which
     * is true only for "true" in any case, so "1" and a Long 5 give false rather than null.
     */
    fun toBoolean(value: Any?): Boolean? {
        if (value == null) return null
        return try {
            when (value) {
                is Boolean -> value
                is Int -> value != 0
                is Float -> value != 0f
                is Double -> value != 0.0
                else -> value.toString().toBoolean()
            }
        } catch (_: Exception) {
            null
        }
    }

    fun toDouble(value: Any?): Double? {
        if (value == null) return null
        return try {
            when (value) {
                is Double -> value
                is Int -> value.toDouble()
                is Float -> value.toDouble()
                else -> value.toString().toDoubleOrNull()
            }
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Doubles and floats round half up (2.5 gives 3). NaN throws and is caught, giving null. A
     * Long goes through its string form, so one outside the Int range gives null.
     */
    fun toInt(value: Any?): Int? {
        if (value == null) return null
        return try {
            when (value) {
                is Int -> value
                is Double -> value.roundToInt()
                is Float -> value.roundToInt()
                else -> value.toString().toIntOrNull()
            }
        } catch (_: Exception) {
            null
        }
    }

    fun toLong(value: Any?): Long? {
        if (value == null) return null
        return try {
            when (value) {
                is Long -> value
                is Int -> value.toLong()
                is Double -> value.roundToLong()
                is Float -> value.roundToLong()
                else -> value.toString().toLongOrNull()
            }
        } catch (_: Exception) {
            null
        }
    }

    fun toStringOrNull(value: Any?): String? {
        if (value == null) return null
        return try {
            when (value) {
                is String -> value
                else -> value.toString()
            }
        } catch (_: Exception) {
            null
        }
    }
}
