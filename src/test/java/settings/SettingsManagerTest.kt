/*
 * Tests SettingsManager in two ways. Values are kept in an encrypted settings file seeded from a
 * bundled default asset, and they must survive a reload. Listeners are told of each real change
 * together with the changed key.
 */
package settings

import app.errors.JsonStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SettingsManagerTest {
    /**
     * A new folder for each test, so no settings file carries over from another run.
     */
    @get:Rule
    val folder = TemporaryFolder()

    private val asset = "flutter_assets/assets/default_settings_file.json"

    @Test
    fun writtenValueSurvivesRestartInEncryptedFileOverTheDefault() {
        val app = RuntimeEnvironment.getApplication()
        val path = File(folder.root, "settings_v4_file.json").path
        // Set before loadDefaults, so the file at path is written encrypted from the start.
        SettingsManager.setEncrypted(true)
        SettingsManager.loadDefaults("file", path, app, asset)
        // The asset's default for this key is an empty list.
        assertEquals(emptyList<Any?>(), SettingsManager.getValue("file", "networkStorages"))

        val storages = listOf(mapOf("source" to "box", "name" to "Box"))
        SettingsManager.setValue("file", "networkStorages", storages)
        // The written file must not read back as plain JSON.
        assertNull(JsonStore.readFileJson(path))

        // A restart reads the file again; the asset's empty list does not replace the stored one.
        SettingsManager.loadDefaults("file", path, app, asset)
        assertEquals(storages, SettingsManager.getValue("file", "networkStorages"))
        // A key that was never written keeps the asset's default after the reload.
        assertEquals(emptyList<Any?>(), SettingsManager.getValue("file", "grantedLocalStorages"))
    }

    @Test
    fun listenerHearsEachChangeWithItsKeys() {
        val heard = mutableListOf<Pair<String, Map<String, Any?>>>()
        SettingsManager.addListener(object : SettingsManager.SettingsListener {
            override fun onSettingsChanged(name: String, settings: Map<String, Any?>) {
                heard.add(name to settings)
            }
        })
        SettingsManager.setValue("basic", "audioSpeed", 1.5)
        // The key already holds 1.5, so nothing is stored and no change is heard.
        SettingsManager.setValueIfAbsent("basic", "audioSpeed", 2.0)
        SettingsManager.setValue("basic", "audioSpeed", null)
        // Each notification carries only the changed key. The null write is heard with a null
        // value.
        assertEquals(listOf("basic" to mapOf("audioSpeed" to 1.5), "basic" to mapOf("audioSpeed" to null)), heard)
        // Writing null removed the key rather than storing null.
        assertEquals(false, SettingsManager.hasKey("basic", "audioSpeed"))
    }
}
