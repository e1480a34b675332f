package start

import android.app.Activity
import android.app.Service
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Looper
import androidx.core.content.ContextCompat
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel
import me.tortalor.capriccio.MainActivity
import me.tortalor.capriccio.MainApplication
import me.tortalor.capricciolib.audio.AudioPlayer
import me.tortalor.capricciolib.audio.AudioPlaylist
import me.tortalor.capricciolib.audio.AudioService
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowNetworkCapabilities
import servers.CloudStandIn
import settings.SettingsManager
import java.io.File
import java.nio.ByteBuffer
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit

/**
 * Plays the phone and the Dart side for the app inside Robolectric: starts the application and
 * MainActivity as a launcher would, then runs call lines (see README, "Start") and prints every
 * reply and event as one JSON line. [out] keeps the printed lines for tests.
 */
class StartSession(private val print: Boolean = true, private val settleMs: Long = 300) {
    companion object {
        const val PREFIX = "me.tortalor.capriccio/"
    }

    val out = mutableListOf<String>()
    lateinit var application: MainApplication
        private set
    lateinit var controller: ActivityController<MainActivity>
        private set
    val activity: MainActivity get() = controller.get()
    private val listened = mutableSetOf<String>()
    private var mediaController: Any? = null

    /**
     * Starts the app; with [grant] the user has already granted every permission it asks for. The
     * phone is on Wi-Fi (`network mobile` switches it to a mobile network).
     */
    fun start(grant: Boolean = true): StartSession {
        application = RuntimeEnvironment.getApplication() as MainApplication
        if (grant) grantAll()
        network("wifi")
        launch()
        return this
    }

    private fun launch() {
        bindableAudioService()
        controller = Robolectric.buildActivity(MainActivity::class.java,
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup()
        settle()
    }

    /**
     * As the system does for AudioService.start's bind with BIND_AUTO_CREATE (Robolectric only
     * records binds): the service is created and the bind is answered with its binder.
     */
    private fun bindableAudioService() {
        val intent = Intent(application, AudioService::class.java)
        val service = Robolectric.buildService(AudioService::class.java, intent).create().get()
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
            intent, ComponentName(application, AudioService::class.java), service.onBind(intent))
    }

    /** `network wifi|mobile`: the transport of the phone's active network. */
    private fun network(kind: String) {
        val cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)!!
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addTransportType(
            if (kind == "mobile") NetworkCapabilities.TRANSPORT_CELLULAR else NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }

    fun emit(obj: JSONObject) {
        val line = obj.toString().replace("\\/", "/")
        synchronized(out) { out.add(line) }
        if (print) println(line)
    }

    private fun messenger(): BinaryMessenger = activity.getMessenger()!!

    /** Runs every line of [file]. */
    fun runFile(file: File) {
        file.readLines().forEach { run(it) }
    }

    /** Runs one call line; blank lines and lines starting with # are skipped. */
    fun run(line: String) {
        val text = line.trim()
        if (text.isEmpty() || text.startsWith("#")) return
        val parts = text.split(Regex("\\s+"), limit = 2)
        val rest = parts.getOrElse(1) { "" }
        try {
            when (parts[0]) {
                "call" -> call(rest)
                "listen" -> listen(channelName(rest.trim()))
                "grant" -> { grantAll(); answerPermissionRequest() }
                "deny" -> answerPermissionRequest()
                "intent" -> intent(rest)
                "media" -> media(rest)
                "wait" -> settle(rest.trim().toLong())
                "provider" -> provider(rest)
                "servers" -> servers(rest.trim())
                "network" -> network(rest.trim())
                "setting" -> setting(rest)
                "restart" -> restart()
                else -> emit(JSONObject().put("line", text).put("error", "unknown command ${parts[0]}"))
            }
        } catch (t: Throwable) {
            emit(JSONObject().put("line", text).put("error", t.toString()))
        }
        settle()
    }

    private fun channelName(name: String) = if (name.contains("/") && !name.startsWith("/") && name.contains(".")) name else PREFIX + name.trimStart('/')

    /** `call <channel> <method> [json arguments]` */
    private fun call(rest: String) {
        val parts = rest.trim().split(Regex("\\s+"), limit = 3)
        val channel = channelName(parts[0])
        val method = parts[1]
        val args = parts.getOrNull(2)?.let { fromJson(JSONTokener(it).nextValue()) }
        val tag = "${channel.removePrefix(PREFIX)}.$method"
        messenger().call(channel, method, args, object : MethodChannel.Result {
            override fun success(result: Any?) {
                emit(JSONObject().put("call", tag).put("reply", toJson(result)))
            }

            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                emit(JSONObject().put("call", tag).put("error", JSONObject()
                    .put("code", errorCode).put("message", errorMessage).put("details", toJson(errorDetails))))
            }

            override fun notImplemented() {
                emit(JSONObject().put("call", tag).put("notImplemented", true))
            }
        })
    }

    private fun listen(channel: String): Boolean {
        val ok = messenger().listen(channel, null, EventChannel.EventSink { event ->
            emit(JSONObject().put("event", channel.removePrefix(PREFIX)).put("data", toJson(event)))
        })
        if (ok) listened.add(channel)
        return ok
    }

    /** Listens to every event channel the app has registered and nobody listens to yet. */
    @Suppress("UNCHECKED_CAST")
    private fun listenToNewChannels() {
        val executor = activity.getMessenger() as? DartExecutor ?: return
        val field = DartExecutor::class.java.getDeclaredField("streamHandlers")
        field.isAccessible = true
        val names = (field.get(executor) as Map<String, Any>).keys.sorted()
        for (name in names) {
            if (name !in listened) listen(name)
        }
    }

    /** As the user: grants every permission the app asks for. */
    fun grantAll() {
        val app = RuntimeEnvironment.getApplication() as MainApplication
        shadowOf(app).grantPermissions(*app.permissions.toTypedArray())
    }

    /** As the system: answers the last permission request with the permissions' current state. */
    private fun answerPermissionRequest() {
        val request = shadowOf(activity).lastRequestedPermission ?: return
        val results = request.requestedPermissions.map {
            ContextCompat.checkSelfPermission(activity, it)
        }.toIntArray()
        val data = Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results)
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode, Activity.RESULT_OK, data)
    }

    /**
     * `intent <Component> <action> [uri] [json extras]`: an activity, receiver or service of the
     * app; the component is a class name, short ones are looked up in the app's packages.
     */
    private fun intent(rest: String) {
        val parts = rest.trim().split(Regex("\\s+"), limit = 4)
        val cls = componentClass(parts[0])
        val intent = Intent(parts.getOrElse(1) { Intent.ACTION_VIEW })
        intent.component = ComponentName(application, cls)
        val data = parts.getOrNull(2)
        if (data != null && data != "-") intent.data = Uri.parse(data)
        parts.getOrNull(3)?.let { extras ->
            val json = JSONObject(extras)
            json.keys().forEach { key ->
                when (val v = json.get(key)) {
                    is Int -> intent.putExtra(key, v)
                    is Long -> intent.putExtra(key, v)
                    is Double -> intent.putExtra(key, v)
                    is Boolean -> intent.putExtra(key, v)
                    else -> intent.putExtra(key, v.toString())
                }
            }
        }
        emit(JSONObject().put("intent", cls.simpleName).put("action", intent.action).put("data", data))
        when {
            cls == MainActivity::class.java -> controller.newIntent(intent)
            Activity::class.java.isAssignableFrom(cls) ->
                Robolectric.buildActivity(cls.asSubclass(Activity::class.java), intent).setup()
            BroadcastReceiver::class.java.isAssignableFrom(cls) ->
                (cls.getDeclaredConstructor().newInstance() as BroadcastReceiver).onReceive(application, intent)
            Service::class.java.isAssignableFrom(cls) ->
                Robolectric.buildService(cls.asSubclass(Service::class.java), intent).create().startCommand(0, 1)
            else -> throw IllegalArgumentException("not a component: ${cls.name}")
        }
    }

    /**
     * `provider <ContentProvider class> <authority>`: registers a provider (e.g. a test-scope
     * stand-in of the media store over a folder of files) so content addresses resolve.
     */
    private fun provider(rest: String) {
        val parts = rest.trim().split(Regex("\\s+"))
        val cls = Class.forName(parts[0]).asSubclass(android.content.ContentProvider::class.java)
        Robolectric.setupContentProvider(cls, parts[1])
        emit(JSONObject().put("provider", parts[0]).put("authority", parts[1]))
    }

    /**
     * `servers <folder>`: starts the server stand-ins on this machine (the cloud storages, their
     * sign-in and the account and effect-sharing server) serving the files of [folder].
     */
    private fun servers(folder: String) {
        CloudStandIn.start(File(folder).apply { mkdirs() })
        emit(JSONObject().put("servers", folder))
    }

    /** `setting <key> <json value>`: the user changes a `basic` setting (null removes it). */
    private fun setting(rest: String) {
        val parts = rest.trim().split(Regex("\\s+"), limit = 2)
        SettingsManager.setValue("basic", parts[0], fromJson(JSONTokener(parts[1]).nextValue()))
        emit(JSONObject().put("setting", parts[0]).put("value", JSONTokener(parts[1]).nextValue()))
    }

    /**
     * `restart`: the process ends and the phone starts the app again over the same files: a new
     * MainApplication (the old process's player and queue are gone with it), a new MainActivity.
     */
    fun restart() {
        runCatching { controller.pause().stop().destroy() }
        val queueListener = MainApplication::class.java.getDeclaredField("queueListener")
            .apply { isAccessible = true }.get(application) as AudioPlaylist.PlaylistListener
        AudioPlayer.playlist.removeListener(queueListener)
        AudioPlayer.release()
        AudioPlayer.playlist.clear()
        val app = MainApplication()
        ContextWrapper::class.java.getDeclaredMethod("attachBaseContext", Context::class.java)
            .apply { isAccessible = true }.invoke(app, application.baseContext)
        app.onCreate()
        application = app
        listened.clear()
        mediaController = null
        mediaService = null
        emit(JSONObject().put("restart", true))
        launch()
    }

    private fun componentClass(name: String): Class<*> {
        if (name.contains(".")) return Class.forName(name)
        for (pkg in listOf("me.tortalor.capriccio", "me.tortalor.capricciolib.audio", "me.tortalor.capricciolib.library")) {
            try {
                return Class.forName("$pkg.$name")
            } catch (_: ClassNotFoundException) {}
        }
        throw ClassNotFoundException(name)
    }

    /**
     * `media <method> [json array of arguments]`: a command of an androidx.media2 MediaController
     * connected to the app's media library service, as a lock screen or a watch would send it.
     */
    private fun media(rest: String) {
        val parts = rest.trim().split(Regex("\\s+"), limit = 2)
        val controller = mediaController ?: connectMediaController().also { mediaController = it }
        val args = parts.getOrNull(1)?.let { JSONArray(it) }
        val values = (0 until (args?.length() ?: 0)).map { fromJson(args!!.get(it)) }
        val method = controller.javaClass.methods.first { it.name == parts[0] && it.parameterCount == values.size }
        val converted = method.parameterTypes.zip(values).map { (type, v) ->
            when {
                v is Number && (type == Long::class.javaPrimitiveType || type == Long::class.java) -> v.toLong()
                v is Number && (type == Int::class.javaPrimitiveType || type == Int::class.java) -> v.toInt()
                v is Number && (type == Float::class.javaPrimitiveType || type == Float::class.java) -> v.toFloat()
                else -> v
            }
        }
        var result = method.invoke(controller, *converted.toTypedArray())
        if (result is Future<*>) {
            settle()
            result = result.get(5, TimeUnit.SECONDS)
        }
        val resultCode = result?.javaClass?.methods?.firstOrNull { it.name == "getResultCode" && it.parameterCount == 0 }
        emit(JSONObject().put("media", parts[0]).put("reply",
            if (resultCode != null) JSONObject().put("resultCode", resultCode.invoke(result)) else toJson(result)))
    }

    private var mediaService: Any? = null

    private fun connectMediaController(): Any {
        val serviceName = "me.tortalor.capricciolib.audio.AudioMediaLibraryService"
        // As the system does for a bind with BIND_AUTO_CREATE (Robolectric only records binds):
        // the media library service is created once, before the controller connects to it.
        if (mediaService == null) {
            val serviceClass = Class.forName(serviceName).asSubclass(Service::class.java)
            mediaService = Robolectric.buildService(serviceClass,
                Intent("androidx.media2.session.MediaLibraryService").setClassName(application, serviceName)).create().get()
        }
        val tokenClass = Class.forName("androidx.media2.session.SessionToken")
        val token = tokenClass.getConstructor(android.content.Context::class.java, ComponentName::class.java)
            .newInstance(application, ComponentName(application, serviceName))
        val builderClass = Class.forName("androidx.media2.session.MediaController\$Builder")
        val builder = builderClass.getConstructor(android.content.Context::class.java).newInstance(application)
        builderClass.getMethod("setSessionToken", tokenClass).invoke(builder, token)
        return builderClass.getMethod("build").invoke(builder)!!
    }

    /** Idles the main looper, then lets background work finish for [ms], idling as it goes. */
    fun settle(ms: Long = settleMs) {
        val looper = shadowOf(Looper.getMainLooper())
        looper.idle()
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            Thread.sleep(20)
            looper.idle()
        }
        if (::controller.isInitialized) listenToNewChannels()
        looper.idle()
    }

    /** Settles the main looper until [condition] holds or [timeoutMs] passes; answers whether it held. */
    fun waitFor(timeoutMs: Long, condition: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            if (condition()) return true
            settle(20)
        }
        return condition()
    }

    fun hasPermissions(): Boolean = application.permissions.all {
        ContextCompat.checkSelfPermission(application, it) == PackageManager.PERMISSION_GRANTED
    }

    private fun fromJson(v: Any?): Any? = when (v) {
        JSONObject.NULL, null -> null
        is JSONObject -> v.keys().asSequence().associateWith { fromJson(v.get(it)) }.toMutableMap()
        is JSONArray -> (0 until v.length()).map { fromJson(v.get(it)) }.toMutableList()
        else -> v
    }

    private fun toJson(v: Any?): Any? = when (v) {
        null -> JSONObject.NULL
        is Map<*, *> -> JSONObject().also { o -> v.forEach { (k, x) -> o.put(k.toString(), toJson(x)) } }
        is Iterable<*> -> JSONArray().also { a -> v.forEach { a.put(toJson(it)) } }
        is Array<*> -> JSONArray().also { a -> v.forEach { a.put(toJson(it)) } }
        is ByteArray -> JSONObject().put("bytes", v.size)
        is ByteBuffer -> JSONObject().put("bytes", v.remaining())
        is Number, is Boolean, is String -> v
        is Enum<*> -> v.name
        else -> v.toString()
    }
}
