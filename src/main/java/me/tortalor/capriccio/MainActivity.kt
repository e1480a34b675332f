package me.tortalor.capriccio

import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.WindowManager
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import api.ApiChannelPlugin
import file.FileFlutterChannel
import file.StorageManager
import io.flutter.embedding.android.FlutterActivity
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel
import library.LibraryFlutterChannel
import me.tortalor.capricciolib.audio.AudioMethodHandler

/**
 * The Flutter host activity. The activity channel is attached as soon as the engine exists; the
 * channels that need an initialized application are registered by [initPlugins].
 */
class MainActivity: FlutterActivity() {
    companion object {
        private const val PERMISSIONS_REQUEST_CODE = 1001
    }

    private val activityChannelHandler = ActivityChannelHandler()
    private val libraryFlutterChannel = LibraryFlutterChannel()
    private var pluginsInitialized = false
    private var permissionsResult: MethodChannel.Result? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        activityChannelHandler.attach(this)
        handleViewIntent(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        handleViewIntent(intent)
    }

    override fun onDestroy() {
        activityChannelHandler.detach()
        if (pluginsInitialized) {
            libraryFlutterChannel.unregisterListener()
        }
        super.onDestroy()
    }

    fun getMessenger(): BinaryMessenger? = flutterEngine?.dartExecutor?.binaryMessenger

    // An OAuth sign-in comes back as a VIEW of an /oauth2redirect/ address; any other VIEW is a
    // file to open.
    private fun handleViewIntent(intent: Intent?) {
        if (intent?.action != Intent.ACTION_VIEW) return
        val uri = intent.data ?: return
        if (uri.toString().contains("/oauth2redirect/")) {
            StorageManager.handleOAuthRedirect(uri)
        } else {
            (application as MainApplication).onOpenUri(uri)
        }
    }

    /**
     * Asks for [MainApplication.permissions] and answers [result] with whether all of them are
     * granted.
     */
    fun requestStoragePermissions(result: MethodChannel.Result) {
        val permissions = (application as MainApplication).permissions
        val needs = permissions.filter { ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED }
        if (needs.isEmpty()) {
            result.success(true)
            return
        }
        permissionsResult?.success(false)
        permissionsResult = result
        ActivityCompat.requestPermissions(this, needs.toTypedArray(), PERMISSIONS_REQUEST_CODE)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode != PERMISSIONS_REQUEST_CODE) return
        val result = permissionsResult ?: return
        permissionsResult = null
        result.success(grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED })
    }

    /**
     * Registers the library, api, file and audio channels. Only the first call with an engine
     * registers them.
     */
    fun initPlugins() {
        if (pluginsInitialized) return
        val messenger = getMessenger() ?: return
        pluginsInitialized = true
        libraryFlutterChannel.registerChannels(this)
        ApiChannelPlugin().register(messenger)
        FileFlutterChannel().register(messenger)
        AudioMethodHandler().register(messenger)
    }

    fun isKeepScreenOn(): Boolean {
        return (window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0
    }

    fun toggleKeepScreenOn() {
        if (isKeepScreenOn()) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        } else {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
    }
}
