/*
 * Connects Flutter's Dart side to the native `ApiManager` singleton through one method channel and
 * two event channels. Each incoming call is routed by name to a handler. The handler reads and
 * defaults its arguments from the call's map and starts an `ApiManager` request whose callback
 * answers on the main thread. Most handlers report failures through an `"error"` key in a success
 * map rather than through `result.error`. `authListener` turns `ApiManager` notifications into
 * events on the account and effects streams, and `register` must run first so the channels and the
 * listener are in place.
 */
package api

import android.os.Handler
import android.os.Looper
import app.errors.ValueConverter
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import cloud.CloudStorageSupport

class ApiChannelPlugin {
    /**
     * Bound to the main looper so that every `ApiManager` callback can hand its reply back on the
     * platform thread, which is where Flutter expects `MethodChannel.Result` to be completed.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    private val methodHandler =
        MethodChannel.MethodCallHandler { call, result ->
            try {
                // A call sent with no arguments gets an empty map, so every handler sees each key
                // as absent and applies its default or its "invalidArguments" check.
                val arguments = call.arguments<Map<String, Any?>>() ?: hashMapOf()
                // Dispatch is by exact method name; any name not listed falls through to
                // `notImplemented`, which Dart receives as a missing-plugin error.
                when (call.method) {
                    "accountsLogin" -> login(arguments, result)
                    "accountsLogout" -> logout(arguments, result)
                    "accountsCreateWebAccessToken" -> createWebAccessToken(arguments, result)

                    "notifyAccountStatus" -> onAccountStatusNotified(arguments, result)

                    "effectsList" -> listEffects(arguments, result)
                    "effectsUpload" -> uploadEffect(arguments, result)
                    "effectsUploadVerify" -> verifyEffectUpload(arguments, result)
                    "effectsDelete" -> deleteEffect(arguments, result)
                    "effectsReport" -> reportEffect(arguments, result)
                    "effectsDownload" -> downloadEffect(arguments, result)
                    "effectsInfo" -> getEffectInfo(arguments, result)

                    "isLogged" -> readIsLogged(arguments, result)

                    "getLoggedUsername" -> readLoggedUsername(arguments, result)
                    "getLoggedUserCode" -> readLoggedUserCode(arguments, result)
                    else -> result.notImplemented()
                }
            } catch (t: Throwable) {
                // Only throwables that escape a handler arrive here, for example from the `read*`
                // handlers and `onAccountStatusNotified`, which have no own try, or
                // non-`Exception` errors; the other handlers catch `Exception` themselves.
                t.printStackTrace()
                // Unlike the handlers' own catches, this replies through `result.error` with code
                // `"EXCEPTION"`, so Dart sees it as a platform exception rather than as a map with
                // an `"error"` key.
                result.error("EXCEPTION", t.message, null)
            }
        }

    /**
     * Holds the sink only while Dart is listening; while it is null, account events are dropped,
     * not queued.
     */
    private var accountSink: EventChannel.EventSink? = null
    private val accountStreamHandler =
        object : EventChannel.StreamHandler {
            override fun onCancel(arguments: Any?) {
                // Clearing the sink stops emits to a stream that Dart has cancelled.
                accountSink = null
            }

            override fun onListen(
                arguments: Any?,
                sink: EventChannel.EventSink,
            ) {
                // A new listener replaces any previous sink, so only the latest subscriber
                // receives account events.
                accountSink = sink
            }
        }

    /**
     * Same lifecycle as `accountSink`, for the effects stream; refresh signals sent while it is
     * null are lost.
     */
    private var effectsSink: EventChannel.EventSink? = null
    private val effectsStreamHandler =
        object : EventChannel.StreamHandler {
            override fun onCancel(arguments: Any?) {
                effectsSink = null
            }

            override fun onListen(
                arguments: Any?,
                sink: EventChannel.EventSink,
            ) {
                effectsSink = sink
            }
        }

    /**
     * Forwards `ApiManager` notifications to the two event streams: login state goes to the
     * account stream and a plain change goes to the effects stream as a refresh signal.
     */
    private val authListener =
        object : ApiManager.Listener {
            override fun onStateChanged(
                isLogged: Boolean,
                userInfo: Map<String, Any?>?,
            ) {
                emitAccountStatus(isLogged, userInfo)
            }

            override fun onChanged() {
                emitSharingRefresh()
            }
        }

    /**
     * Must be called before Dart invokes any method or listens; the channel names here have to
     * match the ones the Dart side uses, and the call also attaches `authListener`.
     */
    fun register(binaryMessenger: BinaryMessenger) {
        MethodChannel(binaryMessenger, "me.tortalor.capriccio/api")
            .setMethodCallHandler(methodHandler)

        EventChannel(binaryMessenger, "me.tortalor.capriccio/api/account")
            .setStreamHandler(accountStreamHandler)

        EventChannel(binaryMessenger, "me.tortalor.capriccio/api/effects")
            .setStreamHandler(effectsStreamHandler)

        ApiManager.instance.addListener(authListener)
    }

    /**
     * Attaches authListener, so account and refresh events are emitted to the streams.
     */
    fun registerSessionListener() {
        ApiManager.instance.addListener(authListener)
    }

    /**
     * Sends `{"isLogged": Boolean, "userInfo": map or null}` to the account stream; nothing is
     * replayed, so a listener that subscribes later does not get earlier states.
     */
    fun emitAccountStatus(
        isLogged: Boolean,
        userInfo: Map<String, Any?>?,
    ) {
        val payload =
            mapOf<String, Any?>(
                "isLogged" to isLogged,
                "userInfo" to userInfo,
            )
        accountSink?.success(payload)
    }

    fun emitSharingRefresh() {
        // The effects stream carries only this type marker, telling Dart to reload its sharing
        // list; no list data travels with it.
        val payload = mapOf<String, Any?>("type" to "sharingListShouldBeRefreshed")
        effectsSink?.success(payload)
    }

    /**
     * Both `email` and `password` are required. If either is missing or fails string conversion,
     * Dart gets `{"error": "invalidArguments"}` with no `"response"` key. Otherwise the reply
     * carries both the error and the response that `ApiManager` reports.
     */
    fun login(
        arguments: Map<String, Any?>,
        result: MethodChannel.Result,
    ) {
        try {
            val email =
                ValueConverter.toStringOrNull(arguments["email"])
                    ?: throw Exception("invalidArguments")
            val password =
                ValueConverter.toStringOrNull(arguments["password"])
                    ?: throw Exception("invalidArguments")

            // The callback may arrive off the main thread, so the reply is posted to
            // `mainHandler`; the result must be completed exactly once, and only this callback
            // does so once the request has started.
            ApiManager.instance.login(email, password) { response, error ->
                mainHandler.post {
                    result.success(
                        mapOf<String, Any?>(
                            "error" to error,
                            "response" to response,
                        ),
                    )
                }
            }
        } catch (t: Exception) {
            // Synchronous failures, such as the argument checks above, are returned as a success
            // map with only `"error"`, so Dart must inspect the map rather than rely on exception
            // handling.
            result.success(
                mapOf<String, Any?>(
                    "error" to t.message,
                ),
            )
        }
    }

    /**
     * Takes no arguments; the reply has the same `error`/`response` map shape as login.
     */
    fun logout(
        arguments: Map<String, Any?>,
        result: MethodChannel.Result,
    ) {
        try {
            ApiManager.instance.logout { response, error ->
                mainHandler.post {
                    result.success(
                        mapOf<String, Any?>(
                            "error" to error,
                            "response" to response,
                        ),
                    )
                }
            }
        } catch (t: Exception) {
            result.success(
                mapOf<String, Any?>(
                    "error" to t.message,
                ),
            )
        }
    }

    fun createWebAccessToken(
        arguments: Map<String, Any?>,
        result: MethodChannel.Result,
    ) {
        // Wrapping the work in a local function lets the `try` below catch anything thrown while
        // the request is being started; throws inside the later callback are outside it.
        fun createTask() {
            ApiManager.instance.createWebAccessToken { response, error ->
                mainHandler.post {
                    result.success(
                        mapOf<String, Any?>(
                            "error" to error,
                            "response" to response,
                        ),
                    )
                }
            }
        }

        // The `try` expression evaluates to `Unit` on both branches, so `return` here yields
        // nothing.
        return try {
            createTask()
        } catch (t: Exception) {
            result.success(
                mapOf<String, Any?>(
                    "error" to t.message,
                ),
            )
        }
    }

    /**
     * Replies synchronously with whatever `ApiManager` reports; there is no local catch, so a
     * throw here reaches the dispatcher's `"EXCEPTION"` error.
     */
    fun readIsLogged(
        arguments: Map<String, Any?>,
        result: MethodChannel.Result,
    ) {
        result.success(ApiManager.instance.isLoggedIn())
    }

    fun readLoggedUsername(
        arguments: Map<String, Any?>,
        result: MethodChannel.Result,
    ) {
        // The value is passed through unchanged, null included, so Dart may receive null.
        result.success(ApiManager.instance.getUsername())
    }

    fun readLoggedUserCode(
        arguments: Map<String, Any?>,
        result: MethodChannel.Result,
    ) {
        result.success(ApiManager.instance.getUserCode())
    }

    /**
     * Asks `ApiManager` to post its listener state, then replies null at once without waiting for
     * any event that this may produce on the account stream.
     */
    fun onAccountStatusNotified(
        arguments: Map<String, Any?>,
        result: MethodChannel.Result,
    ) {
        ApiManager.instance.postListenerState()
        result.success(null)
    }

    fun listEffects(
        arguments: Map<String, Any?>,
        result: MethodChannel.Result,
    ) {
        fun createTask() {
            // Every filter has a default. For example, `{"keyword": "fx", "offset": 20}` becomes
            // type "recent", lang "en", allLang false, myUploadList false, keyword "fx" and offset
            // 20.
            val type = ValueConverter.toStringOrNull(arguments["type"]) ?: "recent"
            val lang = ValueConverter.toStringOrNull(arguments["effectLang"]) ?: "en"
            val allLang = ValueConverter.toBoolean(arguments["allLang"]) ?: false
            val myUploadList =
                ValueConverter.toBoolean(arguments["myUploadList"]) ?: false
            val keyword = ValueConverter.toStringOrNull(arguments["keyword"]) ?: ""
            val offset = ValueConverter.toInt(arguments["offset"]) ?: 0
            // Read with a direct cast rather than through `ValueConverter`, so a non-Boolean value
            // such as the string "true" throws a `ClassCastException`; the catch below then
            // replies with that exception's message as `"error"`.
            val forceAllowMobileNetwork =
                arguments["forceAllowMobileNetwork"] as Boolean? ?: false

            if (forceAllowMobileNetwork) {
                // Called before the request starts, so the override is already in effect when
                // `ApiManager` runs; nothing in this class turns it back off.
                CloudStorageSupport.allowMobileNetwork()
            }

            ApiManager.instance.listEffects(type, lang, allLang, myUploadList, keyword, offset) { response, error ->
                mainHandler.post {
                    result.success(
                        mapOf<String, Any?>(
                            "error" to error,
                            "response" to response,
                        ),
                    )
                }
            }
        }

        try {
            createTask()
        } catch (e: Exception) {
            result.success(
                mapOf<String, Any?>(
                    "error" to e.message,
                ),
            )
        }
    }

    fun uploadEffect(
        arguments: Map<String, Any?>,
        result: MethodChannel.Result,
    ) {
        fun createTask() {
            // Both maps are required. A missing one replies with "invalidArguments". A value of another
            // type fails the cast and reports its message.
            val effectMetadataData =
                arguments["metadata"] as Map<String, Any?>?
                    ?: throw Exception("invalidArguments")
            val effectData =
                arguments["effectData"] as Map<String, Any?>?
                    ?: throw Exception("invalidArguments")
            // Optional and passed through as null when absent or not convertible.
            val effectCode = ValueConverter.toStringOrNull(arguments["effectCode"])
            val forceAllowMobileNetwork =
                arguments["forceAllowMobileNetwork"] as Boolean? ?: false

            if (forceAllowMobileNetwork) {
                CloudStorageSupport.allowMobileNetwork()
            }

            // Metadata and effect data are handed over as the same map objects received from the
            // channel.
            ApiManager.instance.uploadEffect(effectMetadataData, effectData, effectCode) { response, error ->
                mainHandler.post {
                    result.success(
                        mapOf<String, Any?>(
                            "error" to error,
                            "response" to response,
                        ),
                    )
                }
            }
        }

        try {
            createTask()
        } catch (t: Exception) {
            result.success(
                mapOf<String, Any?>(
                    "error" to t.message,
                ),
            )
        }
    }

    fun verifyEffectUpload(
        arguments: Map<String, Any?>,
        result: MethodChannel.Result,
    ) {
        fun createTask() {
            // Required, with the same rules as in `uploadEffect`: when it is absent the reply is
            // "invalidArguments", and a non-map value fails the cast and reports its own message.
            val effectData =
                arguments["effectData"] as Map<String, Any?>?
                    ?: throw Exception("invalidArguments")
            // Optional; null is passed on when Dart omits it.
            val excludeEffectCode = ValueConverter.toStringOrNull(arguments["excludeEffectCode"])
            val forceAllowMobileNetwork =
                arguments["forceAllowMobileNetwork"] as Boolean? ?: false

            if (forceAllowMobileNetwork) {
                CloudStorageSupport.allowMobileNetwork()
            }

            ApiManager.instance.verifyEffectUpload(effectData, excludeEffectCode) { response, error ->
                mainHandler.post {
                    result.success(
                        mapOf<String, Any?>(
                            "error" to error,
                            "response" to response,
                        ),
                    )
                }
            }
        }

        try {
            createTask()
        } catch (t: Exception) {
            result.success(
                mapOf<String, Any?>(
                    "error" to t.message,
                ),
            )
        }
    }

    fun deleteEffect(
        arguments: Map<String, Any?>,
        result: MethodChannel.Result,
    ) {
        fun createTask() {
            // A missing effectCode ends the call with "invalidArguments" before any network setting
            // changes.
            val effectCode =
                ValueConverter.toStringOrNull(arguments["effectCode"])
                    ?: throw Exception("invalidArguments")
            val forceAllowMobileNetwork =
                arguments["forceAllowMobileNetwork"] as Boolean? ?: false

            if (forceAllowMobileNetwork) {
                CloudStorageSupport.allowMobileNetwork()
            }

            ApiManager.instance.deleteEffect(effectCode) { response, error ->
                mainHandler.post {
                    result.success(
                        mapOf<String, Any?>(
                            "error" to error,
                            "response" to response,
                        ),
                    )
                }
            }
        }

        try {
            createTask()
        } catch (t: Exception) {
            result.success(
                mapOf<String, Any?>(
                    "error" to t.message,
                ),
            )
        }
    }

    fun reportEffect(
        arguments: Map<String, Any?>,
        result: MethodChannel.Result,
    ) {
        fun createTask() {
            // `effectCode` is checked before `reason`, and both missing keys yield the same
            // "invalidArguments" message, so Dart cannot tell which one was absent.
            val effectCode =
                ValueConverter.toStringOrNull(arguments["effectCode"])
                    ?: throw Exception("invalidArguments")
            val reason =
                ValueConverter.toStringOrNull(arguments["reason"])
                    ?: throw Exception("invalidArguments")
            val forceAllowMobileNetwork =
                arguments["forceAllowMobileNetwork"] as Boolean? ?: false

            if (forceAllowMobileNetwork) {
                CloudStorageSupport.allowMobileNetwork()
            }

            ApiManager.instance.reportEffect(effectCode, reason) { response, error ->
                mainHandler.post {
                    result.success(
                        mapOf<String, Any?>(
                            "error" to error,
                            "response" to response,
                        ),
                    )
                }
            }
        }

        try {
            createTask()
        } catch (t: Exception) {
            result.success(
                mapOf<String, Any?>(
                    "error" to t.message,
                ),
            )
        }
    }

    fun downloadEffect(
        arguments: Map<String, Any?>,
        result: MethodChannel.Result,
    ) {
        fun createTask() {
            val effectCode =
                ValueConverter.toStringOrNull(arguments["effectCode"])
                    ?: throw Exception("invalidArguments")
            // Only `effectCode` is required here; a missing `effectLang` falls back to "en".
            val effectLang =
                ValueConverter.toStringOrNull(arguments["effectLang"])
                    ?: "en"
            val forceAllowMobileNetwork =
                arguments["forceAllowMobileNetwork"] as Boolean? ?: false

            if (forceAllowMobileNetwork) {
                CloudStorageSupport.allowMobileNetwork()
            }

            ApiManager.instance.downloadEffect(effectCode, effectLang) { response, error ->
                mainHandler.post {
                    result.success(
                        mapOf<String, Any?>(
                            "error" to error,
                            "response" to response,
                        ),
                    )
                }
            }
        }

        try {
            createTask()
        } catch (t: Exception) {
            result.success(
                mapOf<String, Any?>(
                    "error" to t.message,
                ),
            )
        }
    }

    fun getEffectInfo(
        arguments: Map<String, Any?>,
        result: MethodChannel.Result,
    ) {
        fun createTask() {
            val effectCode =
                ValueConverter.toStringOrNull(arguments["effectCode"])
                    ?: throw Exception("invalidArguments")
            val effectLang =
                ValueConverter.toStringOrNull(arguments["effectLang"])
                    ?: "en"
            // Defaults to false when absent or not convertible, so only the `effectLang` entry is
            // requested unless Dart asks otherwise.
            val allLangInfo = ValueConverter.toBoolean(arguments["allLangInfo"]) ?: false
            val forceAllowMobileNetwork =
                arguments["forceAllowMobileNetwork"] as Boolean? ?: false

            if (forceAllowMobileNetwork) {
                CloudStorageSupport.allowMobileNetwork()
            }

            // This handler calls `fetchEffectInfo`, although the channel method name is
            // "effectsInfo".
            ApiManager.instance.fetchEffectInfo(effectCode, effectLang, allLangInfo) { response, error ->
                mainHandler.post {
                    result.success(
                        mapOf<String, Any?>(
                            "error" to error,
                            "response" to response,
                        ),
                    )
                }
            }
        }

        try {
            createTask()
        } catch (t: Exception) {
            result.success(
                mapOf<String, Any?>(
                    "error" to t.message,
                ),
            )
        }
    }

    companion object
}
