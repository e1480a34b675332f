/*
 * Replaces a custom effect's description and then replies null to the caller through a task posted
 * on the handler.
 */
package me.tortalor.capricciolib.audio

import customeffect.CustomEffectManager
import io.flutter.plugin.common.MethodChannel
import kotlin.jvm.internal.Ref

class ChangeCustomEffectDescription(
    private val indexRef: Ref.ObjectRef<Int>,
    private val description: String,
    private val handler: AudioMethodHandler,
    private val result: MethodChannel.Result
) {

    fun run() {
        //修改描述
        CustomEffectManager.updateDescription(indexRef.element, description)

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
