/*
 * Formats dates as ISO 8601 text with a time zone offset, and builds random letter-and-digit
 * strings.
 */
package app.errors

import android.os.Build
import java.text.SimpleDateFormat
import java.util.Date
import kotlin.random.Random

object TimeAndIdUtil {

    fun formatIso8601(date: Date): String {
        try {
            // From API 24 the XXX pattern is used; otherwise the ZZZZZ pattern is used. If both
            // attempts fail, the result is an empty string.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX")
                return sdf.format(date)
            }
        } catch (_: Exception) {
        }
        return try {
            val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZZZZZ")
            sdf.format(date)
        } catch (_: Exception) {
            ""
        }
    }

    fun randomAlphanumeric(length: Int): String {
        val chars = ('a'..'z') + ('A'..'Z') + ('0'..'9')
        // Each character is drawn uniformly from 62 symbols, and a length of zero or less gives an
        // empty string.
        return (1..length).map { chars[Random.nextInt(0, chars.size)] }.joinToString("")
    }
}
