/*
 * Bridges the Flutter Dart side to the Android activity and application. One method channel
 * dispatches named calls to activity and application actions, and three event channels push
 * initialization state, shared links and job progress as maps. Each event channel stores its sink
 * while Dart listens and clears it on cancel, so any send made while nobody listens is dropped.
 * attach registers the channels and listeners before Dart can call in, and detach removes the
 * listeners and the activity reference.
 */
package me.tortalor.capriccio

import android.content.Context
import android.content.Intent
import app.errors.JobManager
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class ActivityChannelHandler {
    companion object {

    }

    /**
     * Set by each stream handler's onListen and nulled by onCancel, so each holds at most the
     * current Dart listener.
     */
    private var initializationSink: EventChannel.EventSink? = null
    private var jobSink: EventChannel.EventSink? = null
    private var sharedLinkSink: EventChannel.EventSink? = null

    private var activity: MainActivity? = null

    private fun handleMethodCall(call: MethodCall, result: MethodChannel.Result) {
        try {
            // A call with no arguments gets an empty map, so handlers never receive null args.
            val args = (call.arguments as Map<String, Any>?) ?: hashMapOf()
            when (call.method) {
                "toggleKeepScreenOn" -> toggleKeepScreenOn(args, result)
                "backToHome" -> goToHome(args, result)
                "exitApp" -> exitApp(args, result)
                "acquireEssentialPermissions" -> acquireEssentialPermissions(args, result)
                "initializeFinal" -> initializeFinal(args, result)
                "isKeepingScreenOn" -> isKeepingScreenOn(args, result)
                else -> result.notImplemented()
            }
        } catch (t: Throwable) {
            // Any throw becomes an "EXCEPTION" error reply carrying the message, so Dart still
            // gets an answer.
            t.printStackTrace()
            result.error("EXCEPTION", t.message, null)
        }
    }

    private val methodCallHandler = MethodChannel.MethodCallHandler { call, result ->
        handleMethodCall(call, result)
    }

    private fun acquireEssentialPermissions(args: Map<String, Any>, result: MethodChannel.Result) {
        // Without an attached activity Dart gets false; otherwise the reply is left to
        // requestStoragePermissions.
        val activity = this.activity ?: return result.success(false)
        activity.requestStoragePermissions(result)
    }

    private fun goToHome(args: Map<String, Any>, result: MethodChannel.Result) {
        this.activity?.apply {
            val intent = Intent(Intent.ACTION_MAIN)
            intent.addCategory(Intent.CATEGORY_HOME)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            startActivity(intent)
        }

        // Replies null whether or not an activity was attached, so Dart cannot tell whether home
        // was shown.
        result.success(null)
    }

    private fun exitApp(args: Map<String, Any>, result: MethodChannel.Result) {
        // Only saves state; nothing here ends the process, and a missing application still answers
        // null.
        MainApplication.instance?.saveAllState()
        result.success(null)
    }

    private fun initializeFinal(args: Map<String, Any>, result: MethodChannel.Result) {
        // Null when no application instance exists, and that null is what Dart receives; plugins
        // start only on an explicit true.
        val success = MainApplication.instance?.initialize(true)
        if (success == true) {
            this.activity?.initPlugins()
        }
        result.success(success)
    }

    private fun isKeepingScreenOn(args: Map<String, Any>, result: MethodChannel.Result) {
        result.success(this.activity?.isKeepScreenOn() ?: false)
    }

    private val initializationStreamHandler = object : EventChannel.StreamHandler {
        override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
            this@ActivityChannelHandler.initializationSink = events
        }

        override fun onCancel(arguments: Any?) {
            this@ActivityChannelHandler.initializationSink = null
        }
    }

    /**
     * Silently dropped when no Dart listener is attached.
     */
    fun sendInitializationEvent(eventMap: Map<String, Any>) {
        this.initializationSink?.success(eventMap)
    }

    private val jobStreamHandler = object : EventChannel.StreamHandler {
        override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
            this@ActivityChannelHandler.jobSink = events
        }

        override fun onCancel(arguments: Any?) {
            this@ActivityChannelHandler.jobSink = null
        }
    }

    fun sendJobEvent(eventMap: Map<String, Any?>) {
        this.jobSink?.success(eventMap)
    }

    private val sharedLinkStreamHandler = object : EventChannel.StreamHandler {
        override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
            this@ActivityChannelHandler.sharedLinkSink = events
        }

        override fun onCancel(arguments: Any?) {
            this@ActivityChannelHandler.sharedLinkSink = null
        }
    }

    fun sendSharedLinkEvent(eventMap: Map<String, Any>) {
        this.sharedLinkSink?.success(eventMap)
    }

    /**
     * Relays application callbacks, sending states as "stateChanged" initialization events and
     * links as "received" shared-link events.
     */
    private val linkListener = object : MainApplication.StateCallback {
        override fun onState(state: String) {
            sendInitializationEvent(mapOf(
                "type" to "stateChanged",
                "state" to state
            ))
        }

        override fun onLink(link: String) {
            // With no Dart listener yet the link stays pending, and the next initialize hands it on
            if (sharedLinkSink == null) return
            sendSharedLinkEvent(mapOf(
                "type" to "received",
                "link" to link
            ))
            // The link has been handed over, so the application no longer keeps it
            MainApplication.instance?.clearPendingLinkUri()
        }
    }

    /**
     * Forwards JobManager callbacks as "started", "progressChanged" and "finished" events keyed by
     * jobId; progress and info may be null.
     */
    private val jobListener = object : JobManager.JobListener {
        override fun onJobCreated(jobId: Int) {
            sendJobEvent(mapOf(
                "type" to "started",
                "jobId" to jobId
            ))
        }

        override fun onProgress(jobId: Int, progress: Double?, info: Map<String, Any?>?) {
            sendJobEvent(mapOf(
                "type" to "progressChanged",
                "jobId" to jobId,
                "progress" to progress,
                "info" to info
            ))
        }

        override fun onFinished(jobId: Int, info: Map<String, Any?>?) {
            sendJobEvent(mapOf(
                "type" to "finished",
                "jobId" to jobId,
                "info" to info
            ))
        }
    }

    fun attach(activity: MainActivity) {
        this.activity = activity

        // Without a messenger only the activity reference is stored, and no channel or listener is
        // registered.
        val messenger = activity.getMessenger() ?: return

        MethodChannel(messenger, "me.tortalor.capriccio/activity").apply {
            setMethodCallHandler(methodCallHandler)
        }

        EventChannel(messenger, "me.tortalor.capriccio/activity/initialization").apply {
            setStreamHandler(initializationStreamHandler)
        }

        EventChannel(messenger, "me.tortalor.capriccio/activity/sharedLink").apply {
            setStreamHandler(sharedLinkStreamHandler)
        }
        // Link and state callbacks can fire before Dart listens. Such state events are dropped, and
        // such links stay pending.
        MainApplication.instance?.addCallback(linkListener)

        EventChannel(messenger, "me.tortalor.capriccio/activity/job").apply {
            setStreamHandler(jobStreamHandler)
        }
        // Job events raised before Dart listens on the job channel are dropped.
        JobManager.addListener(jobListener)
    }

    private fun toggleKeepScreenOn(args: Map<String, Any>, result: MethodChannel.Result) {
        this.activity?.apply {
            toggleKeepScreenOn()
        }
        // Replies with the state after the toggle, or false when no activity is attached.
        result.success(this.activity?.isKeepScreenOn() ?: false)
    }

    /**
     * Removes both listeners registered by attach; the channel handlers are not unset here.
     */
    fun detach() {
        JobManager.removeListener(jobListener)
        MainApplication.instance?.removeCallback(linkListener)
        activity = null
    }
}
