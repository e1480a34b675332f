/*
 * Passes a data map to the component at componentIndex of the custom effect at effectIndex, then
 * posts a null reply to the caller once updateComponentData returns.
 */
package me.tortalor.capricciolib.audio

import customeffect.CustomEffectManager
import io.flutter.plugin.common.MethodChannel

class ModifyCustomEffectComponentData(
    private val effectIndex: Int,
    private val componentIndex: Int,
    private val data: Map<String, Any?>,
    private val handler: AudioMethodHandler,
    private val result: MethodChannel.Result
) {

    fun run() {
        CustomEffectManager.updateComponentData(effectIndex, componentIndex, data)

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
