/*
 * Moves one component of a custom effect down through CustomEffectManager, then posts a null
 * success reply to the Flutter call through the method handler.
 */
package me.tortalor.capricciolib.audio

import customeffect.CustomEffectManager
import io.flutter.plugin.common.MethodChannel

fun moveDownCustomEffectComponent(effectId: Int, componentIndex: Int, methodHandler: AudioMethodHandler, result: MethodChannel.Result) {
    CustomEffectManager.moveComponentDown(effectId, componentIndex)
    AudioMethodHandler.getHandler(methodHandler).post {
        replySuccess(result)
    }
}

private fun replySuccess(result: MethodChannel.Result) {
    result.success(null)
}
