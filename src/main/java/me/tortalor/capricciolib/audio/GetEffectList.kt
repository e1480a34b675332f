/*
 * Fetches the effect list for a source from AudioPlayer.effects and returns it to the caller, or
 * null when reading the parameters or building the list throws.
 */
package me.tortalor.capricciolib.audio

import io.flutter.plugin.common.MethodChannel

class GetEffectList(
    private val params: Map<String, Any?>,
    private val handler: AudioMethodHandler,
    private val result: MethodChannel.Result
) {

    fun run() {
        try {
            val sourceLabel = params["source"] as String
            // A null from fromLabel defaults to Preset here, unlike GetEffectInfo, which defaults
            // to Custom; a missing "source" already fails the cast above.
            val source = AudioSyncUtil.EffectSource.fromLabel(sourceLabel) ?: AudioSyncUtil.EffectSource.Preset
            val data = AudioPlayer.effects.getEffectList(source)

            AudioMethodHandler.getHandler(handler).post {
                replyList(result, data)
            }
        } catch (e: Exception) {
            AudioMethodHandler.getHandler(handler).post {
                replyNull(result)
            }
        }
    }

    companion object {

        fun replyList(result: MethodChannel.Result, content: List<*>?) {
            result.success(content)
        }

        fun replyNull(result: MethodChannel.Result) {
            result.success(null)
        }
    }
}
