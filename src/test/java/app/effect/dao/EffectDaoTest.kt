package app.effect.dao

import androidx.room.Room
import me.tortalor.capricciolib.audio.customeffect.db.CustomEffectDatabase
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.Date
import java.util.concurrent.Executors

@RunWith(RobolectricTestRunner::class)
class EffectDaoTest {
    private lateinit var database: CustomEffectDatabase
    private val executor = Executors.newSingleThreadExecutor()

    @Before
    fun open() {
        // Opened as CustomEffectManager.init opens it.
        database = Room.databaseBuilder(
            RuntimeEnvironment.getApplication(), CustomEffectDatabase::class.java, "customsoundeffects.sqlite"
        ).addMigrations(CustomEffectMigrations.MIGRATION_1_2).build()
    }

    @After
    fun close() {
        database.close()
        executor.shutdown()
    }

    // Room refuses the main thread, so the DAO runs on another one, as the manager's callers do.
    private fun <T> offMain(block: () -> T): T = executor.submit<T> { block() }.get()

    @Test
    fun insertedEffectReadsBackAndListsInOrder() {
        val dao = database.effectDao
        val first = offMain { dao.insertEffect(Effect(name = "First", createdAt = Date(), updatedAt = Date(), effectArray = "[{\"type\":1}]")) }
        val second = offMain {
            dao.insertEffect(Effect(effectCode = "E1", name = "Shared", username = "u", createdAt = Date(1000), updatedAt = Date(2000),
                effectDataInfo = "{\"color\":3}", effectArray = "[]"))
        }
        val detail = offMain { dao.getEffect(second.toInt()) }!!
        assertEquals("Shared", detail.name)
        assertEquals("E1", detail.effectCode)
        assertEquals(Date(1000), detail.createdAt)
        val map = EffectMapper.toMap(detail)
        assertEquals(mapOf("color" to 3), (map["effectData"] as Map<*, *>)["effectDataInfo"])
        assertEquals(listOf(first.toInt(), second.toInt()), offMain { dao.getAllEffects() }.map { it.effectId })

        // Moving the second effect to the top reorders the list.
        offMain { dao.moveEffect(second.toInt(), 0) }
        assertEquals(listOf(second.toInt(), first.toInt()), offMain { dao.getAllEffects() }.map { it.effectId })
    }

    @Test
    fun componentsAreAddedMovedAndDeletedByIndex() {
        val dao = database.effectDao
        val id = offMain { dao.insertEffect(Effect(name = "E", createdAt = Date(), updatedAt = Date(), effectArray = "[{\"type\":1}]")) }.toInt()
        assertEquals(1, offMain { dao.addComponent(id, "{\"type\":2}") })
        offMain { dao.moveComponentDown(id, 0) }   // move down
        offMain { dao.moveComponentUp(id, 0) }   // first one cannot move up: unchanged
        assertEquals("[{\"type\":2},{\"type\":1}]", offMain { dao.getEffect(id) }!!.effectArray)
        offMain { dao.deleteComponent(id, 0) }
        offMain { dao.updateEffectDataInfo(id, "gain", 2.5) }
        val detail = offMain { dao.getEffect(id) }!!
        assertEquals(1, JSONArray(detail.effectArray).getJSONObject(0).getInt("type"))
        assertTrue(detail.effectDataInfo.contains("\"gain\":2.5"))
    }
}
