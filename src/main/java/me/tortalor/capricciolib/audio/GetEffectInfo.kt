/*
 * Looks up one effect's information in AudioPlayer.effects by source and id and returns it to the
 * caller as a map, replying null when the parameters can't be read or the lookup throws.
 */
package me.tortalor.capricciolib.audio

import io.flutter.plugin.common.MethodChannel
import app.errors.ValueConverter

class GetEffectInfo(
    private val params: Map<String, Any?>,
    private val handler: AudioMethodHandler,
    private val result: MethodChannel.Result
) {

    fun run() {
        try {
            // When fromLabel returns null the source defaults to Custom, while a missing or
            // non-String "source" fails the cast and ends in the null reply.
            val source = AudioSyncUtil.EffectSource.fromLabel(params["source"] as String) ?: AudioSyncUtil.EffectSource.Custom
            val effectId = ValueConverter.toInt(params["effectId"]) ?: throw Exception()
            val content = AudioPlayer.effects.getEffectInfo(source, effectId)

            AudioMethodHandler.getHandler(handler).post {
                replyMap(result, content)
            }
        } catch (e: Exception) {
            AudioMethodHandler.getHandler(handler).post {
                replyNull(result)
            }
        }
    }

    companion object {

        fun replyMap(result: MethodChannel.Result, content: Map<String, Any?>?) {
            result.success(content)
        }

        fun replyNull(result: MethodChannel.Result) {
            result.success(null)
        }
    }
}
