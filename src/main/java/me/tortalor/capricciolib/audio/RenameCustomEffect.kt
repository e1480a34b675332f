/*
 * Renames a custom effect through CustomEffectManager, then posts a null success reply to the
 * Flutter call through the method handler.
 */
package me.tortalor.capricciolib.audio

import customeffect.CustomEffectManager
import io.flutter.plugin.common.MethodChannel

fun renameCustomEffect(effectId: Int, newName: String, methodHandler: AudioMethodHandler, result: MethodChannel.Result) {
    CustomEffectManager.renameEffect(effectId, newName)
    AudioMethodHandler.getHandler(methodHandler).post {
        replySuccess(result)
    }
}

private fun replySuccess(result: MethodChannel.Result) {
    result.success(null)
}
