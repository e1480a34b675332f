package api

import android.os.Handler
import android.os.Looper
import app.errors.ErrorMessages
import app.errors.JsonStore
import java.io.File
import java.io.IOException
import java.net.URLEncoder
import me.tortalor.capriccio.MainApplication
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

/**
 * The account and effect-sharing client. It talks to the project's server on the web host the
 * app already names for its links, keeps the signed-in account in an encrypted file so it survives
 * a restart, and tells its listeners about sign-in changes and changes of the shared list.
 *
 * Every callback gets (response, error): response is made of maps, lists, strings, numbers and
 * booleans only, so it can go to Dart as it is; error is null on success, else an error code (a
 * code from the server, or one of [ErrorMessages]).
 */
class ApiManager private constructor() {
    interface Listener {
        fun onStateChanged(isLogged: Boolean, userInfo: Map<String, Any?>?)
        fun onChanged()
    }

    private val client = OkHttpClient()
    private val mainHandler = Handler(Looper.getMainLooper())
    private val listeners = mutableListOf<Listener>()
    private val lock = Any()
    private var loaded = false
    private var token: String? = null
    private var userInfo: Map<String, Any?>? = null

    fun addListener(listener: Listener) {
        synchronized(listeners) { listeners.add(listener) }
    }

    fun removeListener(listener: Listener) {
        synchronized(listeners) { listeners.remove(listener) }
    }

    // -------- account --------

    fun login(email: String, password: String, callback: (Any?, String?) -> Unit) {
        request("POST", "accounts/login", mapOf("email" to email, "password" to password), false) { response, error ->
            val map = response as? Map<*, *>
            val newToken = map?.get("token") as? String
            val user = map?.get("user") as? Map<*, *>
            if (error != null || newToken == null || user == null) {
                callback(null, error ?: ErrorMessages.invalidResponse())
                return@request
            }
            val info = user.entries.associate { it.key.toString() to it.value }
            setSession(newToken, info)
            callback(info, null)
        }
    }

    fun logout(callback: (Any?, String?) -> Unit) {
        if (getToken() == null) {
            callback(null, ErrorMessages.notSignedIn())
            return
        }
        // The local sign-out does not wait for the server: a session the server no longer knows
        // is signed out all the same.
        request("POST", "accounts/logout", null, true) { _, _ ->
            setSession(null, null)
            callback(true, null)
        }
    }

    fun createWebAccessToken(callback: (Any?, String?) -> Unit) {
        request("POST", "accounts/webAccessToken", null, true, callback)
    }

    fun isLoggedIn(): Boolean = getToken() != null

    fun getUsername(): String? {
        load()
        return userInfo?.get("username") as? String
    }

    fun getUserCode(): String? {
        load()
        return userInfo?.get("userCode") as? String
    }

    /** Sends the current account state to every listener again. */
    fun postListenerState() {
        load()
        val logged = token != null
        val info = userInfo
        mainHandler.post {
            for (listener in snapshot()) listener.onStateChanged(logged, info)
        }
    }

    // -------- effects --------

    fun listEffects(
        type: String,
        lang: String,
        allLang: Boolean,
        myUploadList: Boolean,
        keyword: String,
        offset: Int,
        callback: (Any?, String?) -> Unit,
    ) {
        val query = "effects?type=${enc(type)}&lang=${enc(lang)}&allLang=$allLang&mine=$myUploadList" +
            "&keyword=${enc(keyword)}&offset=$offset"
        request("GET", query, null, myUploadList, callback)
    }

    fun uploadEffect(
        metadata: Map<String, Any?>,
        effectData: Map<String, Any?>,
        effectCode: String?,
        callback: (Any?, String?) -> Unit,
    ) {
        val body = mapOf("metadata" to metadata, "effectData" to effectData, "effectCode" to effectCode)
        request("POST", "effects", body, true) { response, error ->
            if (error == null) postChanged()
            callback(response, error)
        }
    }

    fun verifyEffectUpload(
        effectData: Map<String, Any?>,
        excludeEffectCode: String?,
        callback: (Any?, String?) -> Unit,
    ) {
        val body = mapOf("effectData" to effectData, "excludeEffectCode" to excludeEffectCode)
        request("POST", "effects/verify", body, true, callback)
    }

    fun deleteEffect(effectCode: String, callback: (Any?, String?) -> Unit) {
        request("DELETE", "effects/${enc(effectCode)}", null, true) { response, error ->
            if (error == null) postChanged()
            callback(response, error)
        }
    }

    fun reportEffect(effectCode: String, reason: String, callback: (Any?, String?) -> Unit) {
        request("POST", "effects/${enc(effectCode)}/report", mapOf("reason" to reason), true, callback)
    }

    fun downloadEffect(effectCode: String, lang: String, callback: (Any?, String?) -> Unit) {
        request("GET", "effects/${enc(effectCode)}/download?lang=${enc(lang)}", null, false, callback)
    }

    fun fetchEffectInfo(
        effectCode: String,
        lang: String,
        allLangInfo: Boolean,
        callback: (Any?, String?) -> Unit,
    ) {
        request("GET", "effects/${enc(effectCode)}?lang=${enc(lang)}&allLangInfo=$allLangInfo", null, false, callback)
    }

    // -------- internals --------

    private fun snapshot(): List<Listener> = synchronized(listeners) { listeners.toList() }

    private fun postChanged() {
        mainHandler.post {
            for (listener in snapshot()) listener.onChanged()
        }
    }

    private fun getToken(): String? {
        load()
        return token
    }

    /**
     * Sends one request. [signedIn] calls fail with notSignedIn when no account is signed in;
     * other calls carry the session when there is one.
     */
    private fun request(
        method: String,
        path: String,
        body: Map<String, Any?>?,
        signedIn: Boolean,
        callback: (Any?, String?) -> Unit,
    ) {
        val session = getToken()
        if (signedIn && session == null) {
            callback(null, ErrorMessages.notSignedIn())
            return
        }
        val builder = Request.Builder().url(BASE_URL + path)
        if (session != null) builder.header("Authorization", "Bearer $session")
        val json = if (body != null) JsonStore.toJsonString(body, true) else if (method == "POST") "{}" else null
        builder.method(method, json?.toRequestBody(JSON_TYPE))
        client.newCall(builder.build()).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                e.printStackTrace()
                callback(null, ErrorMessages.unknownError())
            }

            override fun onResponse(call: Call, response: Response) {
                val text = response.use { it.body?.string() } ?: ""
                val parsed = if (text.isEmpty()) null else JsonStore.parseJson(text)
                if (!response.isSuccessful) {
                    callback(null, (parsed as? Map<*, *>)?.get("error") as? String ?: ErrorMessages.invalidResponse())
                    return
                }
                if (parsed == null) {
                    callback(null, ErrorMessages.invalidResponse())
                    return
                }
                callback(parsed, null)
            }
        })
    }

    private fun setSession(newToken: String?, info: Map<String, Any?>?) {
        synchronized(lock) {
            token = newToken
            userInfo = info
            val file = accountFile()
            if (file != null) {
                if (newToken == null) {
                    file.delete()
                } else {
                    JsonStore.writeEncryptedJson(KEY, IV, mapOf("token" to newToken, "user" to info), file.path)
                }
            }
        }
        val logged = newToken != null
        mainHandler.post {
            for (listener in snapshot()) listener.onStateChanged(logged, info)
        }
    }

    /** Reads the saved account once, as soon as the application's files are reachable. */
    private fun load() {
        synchronized(lock) {
            if (loaded) return
            val file = accountFile() ?: return
            loaded = true
            if (!file.exists()) return
            val saved = JsonStore.readEncryptedJson(KEY, IV, file.path) as? Map<*, *> ?: return
            val savedToken = saved["token"] as? String ?: return
            token = savedToken
            userInfo = (saved["user"] as? Map<*, *>)?.entries?.associate { it.key.toString() to it.value }
        }
    }

    private fun accountFile(): File? {
        val context = MainApplication.context ?: return null
        return File(context.filesDir, ACCOUNT_FILE)
    }

    private fun enc(value: String): String = URLEncoder.encode(value, "UTF-8")

    companion object {
        /** The server's API, on the host the app's shared links use. */
        const val BASE_URL = "https://app-site.example/api/v1/"
        private const val ACCOUNT_FILE = "account.dat"
        private const val KEY = "capriccioAccount"
        private const val IV = "capriccio.api.v1"
        private val JSON_TYPE = "application/json; charset=utf-8".toMediaType()

        @JvmStatic
        val instance: ApiManager by lazy { ApiManager() }

        /** Loads the saved account; the application calls it once it is initialized. */
        @JvmStatic
        fun init() {
            instance.load()
        }
    }
}
