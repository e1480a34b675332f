package app.errors

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import settings.SettingsManager

@RunWith(RobolectricTestRunner::class)
class I18nManagerTest {
    @Test
    fun displayLanguageFollowsTheSettingAndFallsBackToEnglish() {
        // The application has started and loaded the language; a changed setting reloads it.
        SettingsManager.setValue("basic", I18nManager.getDisplayLanguageKey(), "de")
        assertEquals("de", I18nManager.getLanguage())
        // There is no de.json: every string comes from English.
        assertEquals("Folder Favorites", I18nManager.translate("explorer.folderFavorites"))
        assertEquals("Storages", I18nManager.translate("common.storages"))
    }
}
