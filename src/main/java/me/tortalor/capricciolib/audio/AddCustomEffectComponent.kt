/*
 * Adds a component of the given effect type to the custom effect at effectIndex, then returns the
 * new component index to the caller through a task posted on the handler from
 * AudioMethodHandler.getHandler.
 */
package me.tortalor.capricciolib.audio

import customeffect.CustomEffectManager
import io.flutter.plugin.common.MethodChannel

class AddCustomEffectComponent(
    private val effectIndex: Int,
    private val effectType: AudioSyncUtil.EffectType,
    private val handler: AudioMethodHandler,
    private val result: MethodChannel.Result
) {

    fun run() {
        val componentIndex = CustomEffectManager.addComponent(effectIndex, effectType)

        AudioMethodHandler.getHandler(handler).post {
            replyInteger(result, componentIndex)
        }
    }

    companion object {

        fun replyInteger(result: MethodChannel.Result, integer: Int?) {
            result.success(integer)
        }
    }
}
