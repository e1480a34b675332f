/*
 * Moves a custom effect to a new order position through CustomEffectManager, then posts a null
 * success reply to the Flutter call through the method handler.
 */
package me.tortalor.capricciolib.audio

import customeffect.CustomEffectManager
import io.flutter.plugin.common.MethodChannel

fun moveCustomEffect(effectId: Int, newOrder: Int, methodHandler: AudioMethodHandler, result: MethodChannel.Result) {
    CustomEffectManager.moveEffect(effectId, newOrder)
    AudioMethodHandler.getHandler(methodHandler).post {
        replySuccess(result)
    }
}

private fun replySuccess(result: MethodChannel.Result) {
    result.success(null)
}
