package me.tortalor.capricciolib.audio

import android.os.Handler
import android.os.Looper
import app.effect.dao.EffectMapper
import app.errors.JsonStore
import app.errors.ValueConverter
import app.media.session.CrossfeedFilter
import com.un4seen.bass.BASS
import customeffect.CustomEffectManager
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.Executors
import kotlin.math.pow
import me.tortalor.capricciolib.audio.AudioSyncUtil.EffectType
import me.tortalor.capricciolib.audio.AudioSyncUtil.EffectSource

/**
 * The sound effect selected for the player: a built-in preset or a custom effect from
 * CustomEffectManager, each an `effectData` of `effectDataInfo` and an `effectArray` of components.
 * The BS2B crossfeed of the output lives here as [crossfeed]. Custom effects are read on a
 * worker thread (Room refuses the main thread); listeners are called on the main thread.
 */
class AudioEffect {
    interface EffectListener {
        fun onEffectChanged(effectSource: EffectSource, effectId: Int, effectEnabled: Boolean)
    }

    val crossfeed: CrossfeedFilter = CrossfeedFilter()

    private val mainHandler = Handler(Looper.getMainLooper())
    private val executor = Executors.newSingleThreadExecutor()
    private val listeners = mutableListOf<EffectListener>()

    var effectSource: EffectSource = EffectSource.Preset
        private set
    var effectId: Int = 0
        private set
    var effectEnabled: Boolean = false
        private set

    /** The selected effect's `effectData` map, or null while none is loaded. */
    @Volatile
    private var effectData: Map<*, *>? = null
    @Volatile
    private var chainGain: Float = 1f
    private var chainStream: Int = 0
    private var chainDsp: Int = 0

    private val chainDspProc: BASS.DSPPROC = BASS.DSPPROC { _, _, buffer, length, _ -> applyChainGain(buffer, length) }

    private val customEffectListener = object : CustomEffectManager.CustomEffectListener {
        override fun onEffectsChanged() {
            if (effectSource == EffectSource.Custom) load()
        }

        override fun onEffectChanged(effectId: Int, reason: String, data: Map<String, Any?>?) {
            if (effectSource == EffectSource.Custom && effectId == this@AudioEffect.effectId) load()
        }
    }
    private var watchingCustomEffects = false

    fun addListener(listener: EffectListener) {
        listeners.add(listener)
    }

    fun removeListener(listener: EffectListener) {
        listeners.remove(listener)
    }

    /** Reads the selected effect again and tells the listeners once it is loaded. */
    fun load() {
        if (!watchingCustomEffects) {
            watchingCustomEffects = true
            CustomEffectManager.addListener(customEffectListener)
        }
        val source = effectSource
        val id = effectId
        executor.execute {
            val info = getEffectInfo(source, id)
            effectData = info?.get("effectData") as Map<*, *>?
            mainHandler.post { notifyEffectChanged() }
        }
    }

    /**
     * Selects the effect that plays. [enabled] is only passed on to the listeners: MainApplication
     * keeps (and restores at start with false) the choices reported with false.
     */
    fun setEffectSource(source: EffectSource, effectId: Int, enabled: Boolean) {
        effectSource = source
        this.effectId = effectId
        effectEnabled = enabled
        load()
    }

    fun getEffectList(source: EffectSource): List<*>? = when (source) {
        EffectSource.Preset -> presets
        EffectSource.Custom -> CustomEffectManager.getAllEffects().map { EffectMapper.toMap(it) }
    }

    fun getEffectInfo(source: EffectSource, effectId: Int): Map<String, Any?>? = when (source) {
        EffectSource.Preset -> presets.firstOrNull { it["effectId"] == effectId }
        EffectSource.Custom -> CustomEffectManager.getEffect(effectId)?.let { EffectMapper.toMap(it) }
    }

    /**
     * Puts the selected effect's chain on [streamHandle] (the mixer) as one DSP and returns the
     * chain's gain in dB: the `gain` of `effectDataInfo` plus, per enabled component, its `gain`
     * or, for the equalizer, its highest band boost. 0 while no effect is loaded.
     */
    fun applyEffectChain(streamHandle: Int): Double {
        if (chainDsp != 0) BASS.BASS_ChannelRemoveDSP(chainStream, chainDsp)
        chainDsp = 0
        chainStream = streamHandle

        val data = effectData
        if (data == null || streamHandle == 0) {
            chainGain = 1f
            return 0.0
        }

        var gainDb = ValueConverter.toDouble((data["effectDataInfo"] as Map<*, *>?)?.get("gain")) ?: 0.0
        for (component in data["effectArray"] as List<*>? ?: emptyList<Any?>()) {
            val map = component as? Map<*, *> ?: continue
            if (ValueConverter.toBoolean(map["enabled"]) == false) continue
            gainDb += if (ValueConverter.toInt(map["type"]) == EffectType.Equalizer.code) {
                ((map["gains"] as List<*>?) ?: emptyList<Any?>()).mapNotNull { ValueConverter.toDouble(it) }.maxOrNull()?.coerceAtLeast(0.0) ?: 0.0
            } else {
                ValueConverter.toDouble(map["gain"]) ?: 0.0
            }
        }

        chainGain = 10.0.pow(gainDb / 20.0).toFloat()
        chainDsp = BASS.BASS_ChannelSetDSP(streamHandle, chainDspProc, 0, 1000)
        return gainDb
    }

    private fun applyChainGain(buffer: ByteBuffer, length: Int) {
        val gain = chainGain
        if (gain == 1f) return
        buffer.order(ByteOrder.LITTLE_ENDIAN)
        if (AudioPlayer.useFloat) {
            val samples = buffer.asFloatBuffer()
            for (i in 0 until length / 4) samples.put(i, samples.get(i) * gain)
        } else {
            val samples = buffer.asShortBuffer()
            for (i in 0 until length / 2) samples.put(i, (samples.get(i) * gain).coerceIn(-32768f, 32767f).toInt().toShort())
        }
    }

    private fun notifyEffectChanged() {
        listeners.toList().forEach { it.onEffectChanged(effectSource, effectId, effectEnabled) }
    }

    companion object {
        private val componentData: Map<EffectType, String> = mapOf(
            EffectType.Equalizer to """{"type":1,"enabled":true,"frequencies":[60,230,910,3600,14000],"gains":[0.0,0.0,0.0,0.0,0.0]}""",
            EffectType.Reverb to """{"type":2,"enabled":true,"gain":0.0,"mix":-10.0,"time":1000.0}""",
            EffectType.Echo to """{"type":3,"enabled":true,"gain":0.0,"delay":300,"feedback":0.3,"mix":0.3}""",
            EffectType.Chorus to """{"type":4,"enabled":true,"gain":0.0,"depth":0.25,"rate":1.1,"mix":0.5}""",
            EffectType.Distortion to """{"type":5,"enabled":true,"gain":0.0,"drive":0.5,"mix":0.5}""",
            EffectType.Flanger to """{"type":6,"enabled":true,"gain":0.0,"depth":0.5,"rate":0.5,"mix":0.5}"""
        )

        /** The default component JSON object of each effect type. */
        fun componentDataByType(): Map<EffectType, String> = componentData

        private fun preset(effectId: Int, name: String, vararg components: String): Map<String, Any?> = mapOf(
            "effectId" to effectId,
            "name" to name,
            "effectData" to mapOf(
                "effectDataInfo" to HashMap<String, Any>(),
                "effectArray" to components.map { JsonStore.parseJson(it) }
            )
        )

        private val presets: List<Map<String, Any?>> by lazy {
            listOf(
                preset(0, "Flat", componentData.getValue(EffectType.Equalizer)),
                preset(1, "Bass Boost", """{"type":1,"enabled":true,"frequencies":[60,230,910,3600,14000],"gains":[6.0,3.0,0.0,0.0,0.0]}"""),
                preset(2, "Hall", componentData.getValue(EffectType.Reverb))
            )
        }
    }
}
