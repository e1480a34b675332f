package app.errors

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class JsonStoreTest {
    @get:Rule
    val folder = TemporaryFolder()

    @Test
    fun writtenFileReadsBackAsMapsAndLists() {
        val path = folder.newFile("store.json").path
        val data = mapOf("name" to "Fly High", "items" to listOf(1, mapOf("k" to true)))
        assertEquals(true, JsonStore.writeJsonFile(data, path))
        assertEquals(data, JsonStore.readFileJson(path))
    }

    @Test
    fun encryptedFileNeedsTheSameKeyAndIv() {
        val path = folder.newFile("secret.json").path
        val key = "0123456789abcdef"
        val iv = "fedcba9876543210"
        JsonStore.writeEncryptedJson(key, iv, mapOf("user" to "u1"), path)
        assertEquals(mapOf("user" to "u1"), JsonStore.readEncryptedJson(key, iv, path))
        assertNull(JsonStore.readEncryptedJson("short", iv, path))
    }
}
