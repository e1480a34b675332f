/*
 * Drives the audio channel's custom-effect commands through the session's "call audio" command and
 * checks the results both in the channel's replies and in the effects as stored. call() sends a
 * command and waits for its reply line in the session output, and stored() reads the effect from
 * the database off the main thread. The last test also restarts the app on the same files to check
 * that the chosen effect comes back from the saved settings.
 */
package me.tortalor.capricciolib.audio

import app.effect.dao.EffectMapper
import customeffect.CustomEffectManager
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import settings.SettingsManager
import start.StartSession
import kotlin.concurrent.thread
import java.nio.ByteBuffer
import java.nio.ByteOrder
import me.tortalor.capriccio.MainApplication
import me.tortalor.capricciolib.audio.AudioSyncUtil.EffectSource

/** The custom-effect commands on the audio channel, from the program's start. */
@RunWith(RobolectricTestRunner::class)
class CustomEffectChannelTest {
    /**
     * A var, because restart() replaces the session with a fresh one.
     */
    private var session = StartSession(print = false, settleMs = 100)

    @Before
    fun setUp() {
        session.start()
        session.run("call activity initializeFinal {}")
    }

    @After
    fun tearDown() {
        runCatching { session.controller.pause().stop().destroy() }
    }

    /**
     * Records how long the output is before sending, then polls it every 20 ms for up to 5 s for a
     * line that starts with this call's tag. The last such line is used, so if none arrives, last
     * throws and the test fails. A reply with an "error" key fails the assertion, with the line as
     * its message; otherwise the "reply" value, or null, is returned.
     */
    private fun call(method: String, args: String): Any? {
        val tag = "{\"call\":\"audio.$method\""
        val from = session.out.size
        session.run("call audio $method $args")
        val end = System.currentTimeMillis() + 5_000
        while (session.out.drop(from).none { it.startsWith(tag) } && System.currentTimeMillis() < end) session.settle(20)
        val line = session.out.drop(from).last { it.startsWith(tag) }
        assertTrue(line, !line.contains("\"error\""))
        return JSONObject(line).opt("reply")
    }

    /** The effect as stored, read off the main thread as Room wants. */
    private fun stored(id: Int): Map<String, Any?> {
        var map: Map<String, Any?>? = null
        // join() waits for the read, so map is set before it is returned; an unknown id leaves it
        // null, and !! then fails the test.
        thread { map = CustomEffectManager.getEffect(id)?.let { EffectMapper.toMap(it) } }.join()
        return map!!
    }

    /**
     * Gives the component types in order, taken from the stored effect's effectData.effectArray.
     */
    @Suppress("UNCHECKED_CAST")
    private fun types(id: Int) = ((stored(id)["effectData"] as Map<String, Any?>)["effectArray"] as List<Map<String, Any?>>).map { it["type"] }

    @Test
    fun editAnEffectThroughEveryCommand() {
        // createCustomEffect replies with the new effect's id.
        val id = (call("createCustomEffect", """{"name":"Mine"}""") as Number).toInt()
        // The new effect holds an equalizer (type 1); one component of each other type is added.
        for (type in 2..6) assertEquals(type - 1, call("addCustomEffectComponent", """{"effectId":$id,"effectType":$type}"""))
        // Each add in the loop above replied with the new component's index, from type 2 at index
        // 1 to type 6 at index 5, so the list is in type order.
        assertEquals(listOf(1, 2, 3, 4, 5, 6), types(id))
        // Moving index 2 up swaps it with index 1: 1 3 2 4 5 6.
        call("moveUpCustomEffectComponent", """{"effectId":$id,"componentIndex":2}""")
        assertEquals(listOf(1, 3, 2, 4, 5, 6), types(id))
        // Moving index 0 down swaps it with index 1: 3 1 2 4 5 6.
        call("moveDownCustomEffectComponent", """{"effectId":$id,"componentIndex":0}""")
        assertEquals(listOf(3, 1, 2, 4, 5, 6), types(id))
        // Deleting index 0 leaves 1 2 4 5 6.
        call("deleteCustomEffectComponent", """{"effectId":$id,"componentIndex":0}""")
        assertEquals(listOf(1, 2, 4, 5, 6), types(id))
        // Index 1 now holds the type 2 component, and its data is replaced with a gain of -3.5.
        call("modifyCustomEffectComponentData", """{"effectId":$id,"componentIndex":1,"data":{"type":2,"gain":-3.5}}""")
        call("modifyCustomEffectDataInfo", """{"effectId":$id,"property":"gain","value":2}""")
        call("renameCustomEffect", """{"effectId":$id,"name":"Renamed"}""")
        call("changeCustomEffectDescription", """{"effectId":$id,"description":"warm"}""")
        call("changeCustomEffectServerInfo", """{"effectId":$id,"effectCode":"e1","parentEffectCode":"e0","userCode":"u1"}""")
        val effect = stored(id)
        assertEquals(listOf("Renamed", "warm", "e1", "e0", "u1"), listOf("name", "description", "effectCode", "parentEffectCode", "userCode").map { effect[it] })
        val data = effect["effectData"] as Map<*, *>
        assertEquals(2, (data["effectDataInfo"] as Map<*, *>)["gain"])
        assertEquals(-3.5, ((data["effectArray"] as List<*>)[1] as Map<*, *>)["gain"])
        // The edits also emit an audio/effects event that names this effect.
        assertTrue(session.out.any { it.contains("\"event\":\"audio/effects\"") && it.contains("\"effectId\":$id") })

        val info = call("getEffectInfo", """{"source":"custom","effectId":$id}""") as JSONObject
        assertEquals("Renamed", info.getString("name"))
        assertTrue((call("getEffectList", """{"source":"preset"}""") as JSONArray).length() > 0)
    }

    @Test
    fun moveAndDeleteEffectsInTheList() {
        val first = (call("createCustomEffect", """{"name":"First"}""") as Number).toInt()
        val second = (call("createCustomEffect", """{"name":"Second"}""") as Number).toInt()
        fun names(): List<String> {
            val list = call("getEffectList", """{"source":"custom"}""") as JSONArray
            // Only these two names are kept, so any other custom effects already stored do not
            // change the result.
            return (0 until list.length()).map { list.getJSONObject(it).getString("name") }.filter { it == "First" || it == "Second" }
        }
        assertEquals(listOf("First", "Second"), names())
        call("moveCustomEffect", """{"effectId":$second,"newIndex":0}""")
        assertEquals(listOf("Second", "First"), names())
        // Listeners that unregister themselves while being told of a change.
        val heard = mutableListOf<String>()
        listOf("first", "second").forEach { name ->
            CustomEffectManager.addListener(object : CustomEffectManager.CustomEffectListener {
                override fun onEffectsChanged() { heard.add(name); CustomEffectManager.removeListener(this) }
                override fun onEffectChanged(effectId: Int, reason: String, data: Map<String, Any?>?) {}
            })
        }
        call("deleteCustomEffect", """{"effectId":$second}""")
        assertEquals(listOf("First"), names())
        // Deleting fires onEffectsChanged. Both listeners must hear it in order, even though each
        // removes itself during the call.
        assertEquals(listOf("first", "second"), heard)
    }

    /** The level of a full-scale sample after the player's output volume DSP. */
    private fun output(): Float {
        // The four bytes hold either one float set to 1 or one 16-bit sample set to 16384, in
        // whichever format the player uses. After applyVolume, the level is read back divided by
        // that start value, so 1.0 means unchanged.
        val buffer = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN)
        if (AudioPlayer.useFloat) buffer.putFloat(0, 1f) else buffer.putShort(0, 16384)
        AudioPlayer.applyVolume(0, 0, buffer, 4, null)
        return if (AudioPlayer.useFloat) buffer.getFloat(0) else buffer.getShort(0) / 16384f
    }

    /**
     * The next start on the same files: what the process held is forgotten (the player's effect is
     * back to the first preset, the app not initialized, the settings read back from their file),
     * then a second session starts the app's MainActivity as a launcher does.
     */
    private fun restart() {
        runCatching { session.controller.pause().stop().destroy() }
        // Preset 0 is set on the player directly, so the effect in memory no longer matches the
        // custom one, and only the saved settings can bring it back.
        AudioPlayer.effects.setEffectSource(EffectSource.Preset, 0, true)
        session.settle(200)
        // initialized is cleared by reflection so that the new session runs the app's setup again.
        MainApplication::class.java.getDeclaredField("initialized").apply { isAccessible = true }.setBoolean(session.application, false)
        // Settings are reloaded from their file, which drops anything held only in memory.
        session.application.loadSettings()
        session = StartSession(print = false, settleMs = 100)
        // setUp starts the new session and runs initializeFinal on it.
        setUp()
        session.settle(300)
    }

    @Test
    fun chosenEffectPlaysAndIsRestoredAtTheNextStart() {
        // Clipping prevention is set first, so both the flat reading and the custom reading
        // include it.
        SettingsManager.setValue("basic", "effectClippingPrevention", "high")
        call("setEffectSource", """{"source":"preset","effectId":0}""")
        session.settle(300)
        // The level with preset 0, which is the base for the ratios below.
        val flat = output()
        val id = (call("createCustomEffect", """{"name":"Chosen"}""") as Number).toInt()
        call("modifyCustomEffectDataInfo", """{"effectId":$id,"property":"gain","value":6}""")
        call("setEffectSource", """{"source":"custom","effectId":$id}""")
        session.settle(300)
        // The effect's +6 dB reach the output, which clipping prevention lowers by as much.
        assertEquals(0.501f, output() / flat, 0.01f)
        // The chosen source is saved to settings, which restart() reads back.
        assertEquals("custom", SettingsManager.getValue("basic", "effectSource"))

        restart()
        // Source and id are restored from the saved settings, not from the preset that restart()
        // left in memory; the output ratio is again 0.501, that is 10^(-6/20).
        assertEquals(EffectSource.Custom to id, AudioPlayer.effects.effectSource to AudioPlayer.effects.effectId)
        assertEquals(0.501f, output() / flat, 0.01f)
    }
}
