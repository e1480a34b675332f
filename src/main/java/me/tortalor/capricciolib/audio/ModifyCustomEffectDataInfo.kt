/*
 * Sets one named property of a custom effect's data to value, reading the effect index from a
 * shared Ref.ObjectRef cell, then replies null to the caller through a posted handler task.
 */
package me.tortalor.capricciolib.audio

import customeffect.CustomEffectManager
import io.flutter.plugin.common.MethodChannel
import kotlin.jvm.internal.Ref

class ModifyCustomEffectDataInfo(
    private val indexRef: Ref.ObjectRef<Int>,
    private val property: String,
    private val value: Any?,
    private val handler: AudioMethodHandler,
    private val result: MethodChannel.Result
) {

    fun run() {
        CustomEffectManager.updateEffectDataInfo(indexRef.element, property, value)

        AudioMethodHandler.getHandler(handler).post {
            replyNull(result)
        }
    }


    companion object {

        fun replyNull(result: MethodChannel.Result) {
            result.success(null)
        }
    }
}
