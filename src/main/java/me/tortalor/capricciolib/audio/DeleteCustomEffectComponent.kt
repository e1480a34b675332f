package me.tortalor.capricciolib.audio

import customeffect.CustomEffectManager
import io.flutter.plugin.common.MethodChannel

class DeleteCustomEffectComponent(
    private val effectIndex: Int,
    private val componentIndex: Int,
    private val handler: AudioMethodHandler,
    private val result: MethodChannel.Result
) {

    fun run() {
        // This command hands both indices to deleteComponent, and the caller receives null
        // once it returns.
        CustomEffectManager.deleteComponent(effectIndex, componentIndex)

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
