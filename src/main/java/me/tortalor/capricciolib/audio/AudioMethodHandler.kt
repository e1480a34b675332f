/*
 * Bridges Flutter method calls on the audio channel to custom-effect commands, and streams effect
 * changes back to Dart. register installs a method handler that maps each call name to a deferred
 * command and runs it on a single worker thread. If the command throws, the handler turns the
 * exception into an error reply posted to the main looper. register also attaches an event
 * channel, and the manager listener writes into that channel's sink. Each command receives this
 * handler and replies through the main-thread Handler that getHandler exposes.
 */
package me.tortalor.capricciolib.audio

import android.os.Handler
import android.os.Looper
import app.errors.ValueConverter
import customeffect.CustomEffectManager
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.Executors
import kotlin.jvm.internal.Ref

/**
 * The audio channel `me.tortalor.capriccio/audio`: each custom-effect command is called under its
 * class or function name in lower camel case. Commands run one after another on a worker thread
 * (Room refuses the main thread) and post their replies to the main thread through [getHandler].
 * CustomEffectManager's changes go out on `me.tortalor.capriccio/audio/effects`.
 */
class AudioMethodHandler {
    /**
     * Replies must reach MethodChannel.Result on the main thread, so the worker posts them here.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * With a single thread, commands run one at a time in the order the calls arrived.
     */
    private val executor = Executors.newSingleThreadExecutor()

    /**
     * Set only while a Dart listener is subscribed. Effect changes before onListen or after
     * onCancel are dropped.
     */
    private var effectsSink: EventChannel.EventSink? = null

    private val effectsListener = object : CustomEffectManager.CustomEffectListener {
        override fun onEffectsChanged() {
            effectsSink?.success(mapOf<String, Any?>("type" to "effectsChanged"))
        }

        override fun onEffectChanged(effectId: Int, reason: String, data: Map<String, Any?>?) {
            effectsSink?.success(
                mapOf<String, Any?>("type" to "effectChanged", "effectId" to effectId, "reason" to reason, "data" to data)
            )
        }
    }

    /** Registers the audio method channel and its effects event channel. */
    fun register(messenger: BinaryMessenger) {
        // The handler itself runs on the platform (main) thread and does no database work there.
        MethodChannel(messenger, CHANNEL).setMethodCallHandler { call, result ->
            val args = call.arguments<Map<String, Any?>>() ?: hashMapOf()
            // This only picks the lambda and reads no arguments yet, so a missing argument fails
            // later on the worker.
            val command = command(call.method, args, result)
            // An unknown method name is answered at once, without using the worker.
            if (command == null) {
                result.notImplemented()
                return@setMethodCallHandler
            }
            executor.execute {
                try {
                    command()
                } catch (e: Exception) {
                    e.printStackTrace()
                    mainHandler.post { result.error("EXCEPTION", e.message, null) }
                }
            }
        }
        EventChannel(messenger, "$CHANNEL/effects").setStreamHandler(object : EventChannel.StreamHandler {
            override fun onListen(arguments: Any?, sink: EventChannel.EventSink) {
                effectsSink = sink
            }

            override fun onCancel(arguments: Any?) {
                effectsSink = null
            }
        })
        // The listener stays registered with the manager even after Dart cancels the stream. Its
        // callbacks then find a null sink and do nothing.
        CustomEffectManager.addListener(effectsListener)
    }

    /** The command for [method], to run on the worker thread; null when there is none. */
    private fun command(method: String, args: Map<String, Any?>, result: MethodChannel.Result): (() -> Unit)? {
        // These helpers throw with the key as the message when ValueConverter yields null, and the
        // failure surfaces as the "EXCEPTION" reply.
        fun int(key: String): Int = ValueConverter.toInt(args[key]) ?: throw IllegalArgumentException(key)
        fun string(key: String): String = ValueConverter.toStringOrNull(args[key]) ?: throw IllegalArgumentException(key)
        // Boxes the id in an ObjectRef, the form ChangeCustomEffectDescription and
        // ModifyCustomEffectDataInfo take.
        fun ref(key: String): Ref.ObjectRef<Int> = Ref.ObjectRef<Int>().also { it.element = int(key) }
        // Passed to the command classes so they can reach the main handler through getHandler.
        val h = this
        return when (method) {
            "addCustomEffectComponent" -> { ->
                val type = AudioSyncUtil.EffectType.fromCode(int("effectType")) ?: throw IllegalArgumentException("effectType")
                AddCustomEffectComponent(int("effectId"), type, h, result).run()
            }
            "changeCustomEffectDescription" -> { -> ChangeCustomEffectDescription(ref("effectId"), string("description"), h, result).run() }
            "changeCustomEffectServerInfo" -> { ->
                ChangeCustomEffectServerInfo(
                    int("effectId"),
                    ValueConverter.toStringOrNull(args["effectCode"]) ?: "",
                    ValueConverter.toStringOrNull(args["parentEffectCode"]) ?: "",
                    ValueConverter.toStringOrNull(args["userCode"]) ?: "",
                    h, result
                ).run()
            }
            "createCustomEffect" -> { -> CreateCustomEffect(args, h, result).run() }
            "deleteCustomEffect" -> { -> DeleteCustomEffect(int("effectId"), h, result).run() }
            "deleteCustomEffectComponent" -> { -> DeleteCustomEffectComponent(int("effectId"), int("componentIndex"), h, result).run() }
            "getEffectInfo" -> { -> GetEffectInfo(args, h, result).run() }
            "getEffectList" -> { -> GetEffectList(args, h, result).run() }
            "modifyCustomEffectComponentData" -> { ->
                @Suppress("UNCHECKED_CAST")
                val data = args["data"] as Map<String, Any?>? ?: throw IllegalArgumentException("data")
                // If "data" is not a map, the unchecked cast throws ClassCastException, which is
                // reported like any other exception.
                ModifyCustomEffectComponentData(int("effectId"), int("componentIndex"), data, h, result).run()
            }
            "modifyCustomEffectDataInfo" -> { -> ModifyCustomEffectDataInfo(ref("effectId"), string("property"), args["value"], h, result).run() }
            "saveSharingEffect" -> { -> SaveSharingEffect(args, h, result).run() }
            "moveCustomEffect" -> { -> moveCustomEffect(int("effectId"), int("newIndex"), h, result) }
            "moveDownCustomEffectComponent" -> { -> moveDownCustomEffectComponent(int("effectId"), int("componentIndex"), h, result) }
            "moveUpCustomEffectComponent" -> { -> moveUpCustomEffectComponent(int("effectId"), int("componentIndex"), h, result) }
            "renameCustomEffect" -> { -> renameCustomEffect(int("effectId"), string("name"), h, result) }
            "setEffectSource" -> { ->
                val source = AudioSyncUtil.EffectSource.fromLabel(string("source")) ?: throw IllegalArgumentException("source")
                // A missing or unconvertible "effectEnabled" counts as false.
                AudioPlayer.effects.setEffectSource(source, int("effectId"), ValueConverter.toBoolean(args["effectEnabled"]) ?: false)
                mainHandler.post { result.success(null) }
            }
            else -> null
        }
    }

    companion object {
        /**
         * The effects event channel uses this name with "/effects" appended.
         */
        const val CHANNEL = "me.tortalor.capriccio/audio"

        /** The main-thread handler the commands post their replies to. */
        @JvmStatic
        fun getHandler(handler: AudioMethodHandler): Handler = handler.mainHandler
    }
}
