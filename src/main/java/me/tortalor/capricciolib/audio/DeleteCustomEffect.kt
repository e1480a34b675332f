/*
 * Deletes the custom effect at effectIndex, then replies null to the caller through a task posted
 * on the handler from AudioMethodHandler.getHandler.
 */
package me.tortalor.capricciolib.audio

import customeffect.CustomEffectManager
import io.flutter.plugin.common.MethodChannel

class DeleteCustomEffect(
    private val effectIndex: Int,
    private val handler: AudioMethodHandler,
    private val result: MethodChannel.Result
) {

    fun run() {
        CustomEffectManager.deleteEffect(effectIndex)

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
