/*
 * Writes the effect code, parent effect code and user code onto the custom effect at effectIndex,
 * then replies null to the caller from a task posted on the handler.
 */
package me.tortalor.capricciolib.audio

import customeffect.CustomEffectManager
import io.flutter.plugin.common.MethodChannel

class ChangeCustomEffectServerInfo(
    private val effectIndex: Int,
    private val effectCode: String,
    private val parentEffectCode: String,
    private val userCode: String,
    private val handler: AudioMethodHandler,
    private val result: MethodChannel.Result
) {

    fun run() {
        // effectCode, parentEffectCode and userCode are passed by position, so their order must
        // match updateEffectFields.
        CustomEffectManager.updateEffectFields(effectIndex, effectCode, parentEffectCode, userCode)

        // The null reply only signals that updateEffectFields returned, and it carries no data.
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
