/*
 * Picks the display language from the stored setting or the system locale, and loads translation
 * tables from JSON assets into two shared maps. loadLanguage must run before translate can find
 * anything: it reads the English table once as a fallback and replaces the localized table on each
 * call. translate looks up a dotted key in the localized table first, then in the English one.
 */
package app.errors

import androidx.core.os.ConfigurationCompat
import me.tortalor.capriccio.MainApplication
import settings.SettingsManager
import java.util.Locale

object I18nManager {
    private const val TAG = "I18nManager"
    private const val ASSETS_PATH = "flutter_assets/assets/i18n/"
    private const val DISPLAY_LANGUAGE_KEY = "displayLanguage"
    private var localizedStrings: Map<String, Any?> = emptyMap()
    private var fallbackStrings: Map<String, Any?> = emptyMap()

    fun getLanguage(): String {
        val stored = ValueConverter.toStringOrNull(
            SettingsManager.getValue("basic", DISPLAY_LANGUAGE_KEY)
        )
        // A missing setting, or the value "system", follows the device locale, and "en" is used
        // when no locale can be read.
        return if (stored == null || stored == "system") {
            getSystemLanguage() ?: "en"
        } else {
            stored
        }
    }

    fun getDisplayLanguageKey(): String = DISPLAY_LANGUAGE_KEY

    fun getSystemLanguage(): String? {
        val ctx = MainApplication.getInstance() ?: return null
        val configuration = ctx.resources?.configuration ?: return null
        val locale = ConfigurationCompat.getLocales(configuration).get(0)
        val language = locale?.language
        // Chinese is split by script: "Hant" maps to zh_Hant, and any other script, or none, maps
        // to zh_Hans.
        if (language == Locale.CHINESE.language) {
            val script = locale?.script?.lowercase(Locale.ROOT)
            return if (script == "hant") "zh_Hant" else "zh_Hans"
        }
        return language
    }

    /**
     * Returns silently without an application instance. Read or cast errors are swallowed and
     * leave the previous maps in place, so a failed localized read keeps the last language's
     * table.
     */
    fun loadLanguage(lang: String) {
        val ctx = MainApplication.getInstance() ?: run {
            return
        }
        try {
            // The English table is read only while the map is empty, so a failed read is tried
            // again on the next call.
            if (fallbackStrings.isEmpty()) {
                fallbackStrings = JsonStore.readAssetJson(ctx, ASSETS_PATH + "en.json") as Map<String, Any?>
            }
            localizedStrings = JsonStore.readAssetJson(ctx, ASSETS_PATH + "$lang.json") as Map<String, Any?>
        } catch (_: Exception) {
        }
    }

    /**
     * Splits at the first dot only: "settings.theme.dark" gives section "settings" and sub-key
     * "theme.dark". A key with no dot returns null. A section that is not a map makes the cast
     * throw, which returns null without checking the fallback.
     */
    fun translate(key: String): String? {
        return try {
            val parts = key.split(".")
            if (parts.size < 2) {
                return null
            }
            val section = parts[0]
            val subKey = parts.drop(1).joinToString(".")

            if (localizedStrings.containsKey(section)) {
                val localizedSection = localizedStrings[section] as Map<String, Any?>
                if (localizedSection.containsKey(subKey)) {
                    return ValueConverter.toStringOrNull(localizedSection[subKey])
                }
            }

            if (fallbackStrings.containsKey(section)) {
                val fallbackSection = fallbackStrings[section] as Map<String, Any?>
                if (fallbackSection.containsKey(subKey)) {
                    return ValueConverter.toStringOrNull(fallbackSection[subKey])
                }
            }
            null
        } catch (_: Exception) {
            null
        }
    }
}
