/*
 * Creates a custom effect named by the "name" entry of params and returns the Long id from
 * insertEffect to the caller; any failure is answered with null instead.
 */
package me.tortalor.capricciolib.audio

import customeffect.CustomEffectManager
import io.flutter.plugin.common.MethodChannel

class CreateCustomEffect(
    private val params: Map<String, Any?>,
    private val handler: AudioMethodHandler,
    private val result: MethodChannel.Result
) {

    fun run() {
        try {
            // A missing or null name throws to reach the catch, and a non-String value fails the
            // cast and lands there too.
            val name = params["name"] as String? ?: throw Exception()
            val roomId = CustomEffectManager.insertEffect(name)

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
