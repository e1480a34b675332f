/*
 * Stores an effect described by the "serverEffectInfo" map through saveServerEffect and returns
 * the Long id it yields; any failure along the way is answered with null.
 */
package me.tortalor.capricciolib.audio

import customeffect.CustomEffectManager
import io.flutter.plugin.common.MethodChannel

class SaveSharingEffect(
    private val params: Map<String, Any?>,
    private val handler: AudioMethodHandler,
    private val result: MethodChannel.Result
) {

    fun run() {
        try {
            // Type erasure leaves the key and value types unchecked, so only a non-Map value fails
            // the cast, while a missing or null entry throws to reach the null reply.
            val info = params["serverEffectInfo"] as Map<String, Any?>? ?: throw Exception()
            val roomId = CustomEffectManager.saveServerEffect(info)

            AudioMethodHandler.getHandler(handler).post {
                replyLong(result, roomId)
            }
        } catch (e: Exception) {
            AudioMethodHandler.getHandler(handler).post {
                replyNull(result)
            }
        }
    }

    companion object {

        fun replyLong(result: MethodChannel.Result, roomId: Long?) {
            result.success(roomId)
        }

        fun replyNull(result: MethodChannel.Result) {
            result.success(null)
        }
    }
}
