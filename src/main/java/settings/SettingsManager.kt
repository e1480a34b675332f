package settings

import android.content.Context
import app.errors.JsonStore

/**
 * Named settings stores ("basic", "file", "fileBrowse"). Each store is kept in the JSON file that
 * loadDefaults names, and every change is written back to that file at once. With setEncrypted(true)
 * the files are read and written through JsonStore's encrypted calls.
 */
object SettingsManager {

    interface SettingsListener {
        fun onSettingsChanged(name: String, settings: Map<String, Any?>)
    }

    private class Store(val filePath: String?, val values: MutableMap<String, Any?>)

    // AES-256 key and IV for the encrypted files (32 and 16 UTF-8 bytes).
    private const val SECRET_KEY = "CapriccioSettingsStoreKey#2024v4"
    private const val IV = "CapriccioIV#0004"

    private val lock = Any()
    private val stores = hashMapOf<String, Store>()
    private val listeners = mutableListOf<SettingsListener>()
    private var encrypted = false

    fun setEncrypted(value: Boolean) {
        synchronized(lock) { encrypted = value }
    }

    fun addListener(listener: SettingsListener) {
        synchronized(lock) { listeners.add(listener) }
    }

    /**
     * Reads the store from filePath, then fills every key it lacks from the JSON asset at assetPath.
     * A stored value is never replaced by a default.
     */
    fun loadDefaults(name: String, filePath: String, context: Context, assetPath: String) {
        synchronized(lock) {
            val stored = if (encrypted) JsonStore.readEncryptedJson(SECRET_KEY, IV, filePath)
            else JsonStore.readFileJson(filePath)
            val values = HashMap<String, Any?>()
            (stored as? Map<*, *>)?.forEach { (k, v) -> values[k.toString()] = v }
            val defaults = JsonStore.readAssetJson(context, assetPath) as? Map<*, *>
            defaults?.forEach { (k, v) ->
                if (!values.containsKey(k.toString())) values[k.toString()] = v
            }
            stores[name] = Store(filePath, values)
        }
    }

    fun getValue(name: String, key: String): Any? = synchronized(lock) {
        stores[name]?.values?.get(key)
    }

    fun hasKey(name: String, key: String): Boolean = synchronized(lock) {
        stores[name]?.values?.containsKey(key) == true
    }

    /**
     * A null value removes the key.
     */
    fun setValue(name: String, key: String, value: Any?) {
        synchronized(lock) {
            val store = stores.getOrPut(name) { Store(null, HashMap()) }
            if (value == null) store.values.remove(key) else store.values[key] = value
            save(store)
        }
        notifyChanged(name, mapOf(key to value))
    }

    fun setValueIfAbsent(name: String, key: String, value: Any?) {
        synchronized(lock) {
            if (hasKey(name, key)) return
        }
        setValue(name, key, value)
    }

    private fun save(store: Store) {
        val path = store.filePath ?: return
        if (encrypted) JsonStore.writeEncryptedJson(SECRET_KEY, IV, store.values, path)
        else JsonStore.writeJsonFile(store.values, path)
    }

    private fun notifyChanged(name: String, changed: Map<String, Any?>) {
        val current = synchronized(lock) { listeners.toList() }
        for (l in current) l.onSettingsChanged(name, changed)
    }
}
