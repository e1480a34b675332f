/*
 * Keeps a Room database of custom sound effects behind a process-wide singleton and tells
 * registered listeners when it changes. Each write method checks that init has built the database,
 * then calls the matching effect DAO method directly on the caller's thread. Changes to the list
 * post onEffectsChanged to the main thread. Edits to one effect re-read it on an IO coroutine and
 * post onEffectChanged with a reason and the effect as a map. Until init succeeds, reads return
 * null or an empty list and writes do nothing.
 */
package customeffect

import android.os.Handler
import android.os.Looper
import androidx.room.Room
import app.effect.dao.EffectSummary
import app.effect.dao.CustomEffectMigrations
import app.effect.dao.Effect
import app.effect.dao.EffectDetail
import app.effect.dao.EffectMapper
import java.util.Date
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import me.tortalor.capriccio.MainApplication
import me.tortalor.capricciolib.audio.AudioEffect
import me.tortalor.capricciolib.audio.AudioSyncUtil
import me.tortalor.capricciolib.audio.customeffect.db.CustomEffectDatabase
import app.errors.JsonStore
import app.errors.ValueConverter

object CustomEffectManager {
    private const val TAG = "CustomEffectManager"
    /**
     * Stays null until init builds it. Every public method tests it first, so calls made before
     * init return null, return an empty list or do nothing.
     */
    private var database: CustomEffectDatabase? = null
    /**
     * Bound to the main looper, and every listener callback is posted through it, so listeners
     * always run on the UI thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    private val lock = Any()
    private val executor = Executors.newFixedThreadPool(1)

    // ==============================
    // 公开接口（面向外部）
    // ==============================

    // 定义通知事件（回调）
    interface CustomEffectListener {
        // Called with no data after writes that change the effect list: insert, delete, rename,
        // reorder and server save.
        fun onEffectsChanged()
        // reason is "effect" for component and effect-data edits, and "metadata" for name,
        // description and code edits. data is the effect re-read after the write, or null when it
        // cannot be read.
        fun onEffectChanged(effectId: Int, reason: String, data: Map<String, Any?>?)
    }


    /**
     * Does nothing once the database exists. If MainApplication.getInstance() returns null, it
     * returns with database still null, so a later call can try again.
     */
    fun init() {
        if (database != null)
            return
        val app = MainApplication.getInstance() ?: return
        database = Room.databaseBuilder(
            app, CustomEffectDatabase::class.java, "customsoundeffects.sqlite"
        ).addMigrations(
            CustomEffectMigrations.MIGRATION_1_2
        ).build()
        executor.execute {
            initLocked()
        }
    }

    // 只获取并释放锁，不做其他初始化工作
    internal fun initLocked() {
        synchronized(lock) {
        }
    }

    // 监听器列表
    private val listeners = CopyOnWriteArrayList<CustomEffectListener>()

    // 注册监听器
    fun addListener(callback: CustomEffectListener) {
        listeners.add(callback)
    }

    // 移除监听器
    fun removeListener(callback: CustomEffectListener) {
        listeners.remove(callback)
    }

    // 通知所有监听器
    private fun notifyListeners() {
        listeners.forEach { it.onEffectsChanged() }
    }


    // 在IO线程读取音效数据，再切换到UI线程通知
    private fun notifyChange(effectId: Int, reason: String) {
        // This coroutine is not tied to any lifecycle. The effect is read after the write has
        // returned, so when two edits come close together both notifications may carry the later
        // state.
        GlobalScope.launch(Dispatchers.IO) {
            // An effect that can no longer be read gives null data; the notification is still
            // sent.
            val effect = getEffect(effectId)?.let { EffectMapper.toMap(it) }
            mainHandler.post {
                dispatchChange(effectId, reason, effect)
            }
        }
    }

    // 在UI线程分发变更
    private fun dispatchChange(effectId: Int, reason: String, data: Map<String, Any?>?) {
        for (listener in listeners)
            listener.onEffectChanged(effectId, reason, data)
    }

    /**
     * Posting delays the callbacks until the current main-thread work ends, even when the caller
     * is already on the main thread.
     */
    private fun postNotify() {
        mainHandler.post { notifyListeners() }
    }

    // 对外 API

    fun insertEffect(name: String): Long? {
        if (database == null) return null
        val effect = Effect(
            name = name,
            createdAt = Date(),
            updatedAt = Date(),
            effectArray = "[${
                AudioEffect.componentDataByType()[AudioSyncUtil.EffectType.Equalizer]
            }]"
        )
        val id = database?.effectDao?.insertEffect(effect)
        postNotify()
        return id
    }

    fun deleteEffect(effectId: Int) {
        if (database == null) return
        database?.effectDao?.deleteEffect(effectId)
        postNotify()
    }

    /**
     * Never returns null: an empty ArrayList is returned when the database is missing or the DAO
     * yields null.
     */
    fun getAllEffects(): List<EffectSummary> {
        if (database == null) return ArrayList()
        var arr = database?.effectDao?.getAllEffects()
        if (arr == null)
            arr = ArrayList()
        return arr
    }

    fun getEffect(effectId: Int): EffectDetail? {
        return database?.effectDao?.getEffect(effectId)
    }

    fun moveComponentDown(effectId: Int, componentIndex: Int) {
        if (database == null) return
        database?.effectDao?.moveComponentDown(effectId, componentIndex)
        notifyChange(effectId, CustomEffectManager.getEffectReason())
    }

    fun moveComponentUp(effectId: Int, componentIndex: Int) {
        if (database == null) return
        database?.effectDao?.moveComponentUp(effectId, componentIndex)
        notifyChange(effectId, CustomEffectManager.getEffectReason())
    }

    fun addComponent(effectId: Int, componentType: AudioSyncUtil.EffectType): Int? {
        if (database == null) return null
        // A type with no default data in componentDataByType returns null, with no write and no
        // notification.
        val componentJson = AudioEffect.componentDataByType()[componentType] ?: return null
        val index = database?.effectDao?.addComponent(effectId, componentJson)
        // Adding also sends an "effect" change notification.
        notifyChange(effectId, getEffectReason())
        return index
    }

    fun renameEffect(effectId: Int, newName: String) {
        if (database == null) return
        database?.effectDao?.renameEffect(effectId, newName)
        // Rename is the only edit that sends both a list notification and a metadata notification.
        postNotify()
        notifyChange(effectId, "metadata")
    }

    fun updateDescription(effectId: Int, newDescription: String) {
        if (database == null) return
        database?.effectDao?.updateDescription(effectId, newDescription)
        notifyChange(effectId, "metadata")
    }

    fun updateEffectFields(
        effectId: Int,
        effectCode: String?,
        parentEffectCode: String?,
        userCode: String?
    ) {
        if (database == null) return
        database?.effectDao?.updateEffectFields(
            effectId,
            effectCode,
            parentEffectCode,
            userCode
        )
        notifyChange(effectId, "metadata")
    }

    fun getEffectReason() = "effect"

    fun updateEffectDataInfo(
        effectId: Int,
        key: String,
        newValue: Any?
    ) {
        if (database == null) return
        // key and newValue go to the DAO unchanged, and listeners receive the whole re-read
        // effect, not just the changed key.
        database?.effectDao?.updateEffectDataInfo(effectId, key, newValue)
        notifyChange(effectId, getEffectReason())
    }

    fun updateComponentData(
        effectId: Int, componentId: Int, newComponentData: Map<String, Any?>
    ) {
        if (database == null) return
        database?.effectDao?.updateComponentData(
            effectId,
            componentId,
            newComponentData
        )
        notifyChange(effectId, getEffectReason())
    }

    fun moveEffect(effectId: Int, newOrder: Int) {
        if (database == null) return
        database?.effectDao?.moveEffect(effectId, newOrder)
        postNotify()
    }

    fun deleteComponent(effectId: Int, componentId: Int) {
        if (database == null) return
        database?.effectDao?.deleteComponent(effectId, componentId)
        notifyChange(effectId, getEffectReason())
    }

    /**
     * Expects effectData to be a map that may hold an effectDataInfo map and an effectArray list.
     * Those two default to an empty map and an empty list when absent. Returns the new id, or null
     * with no notification when effectData is missing or any cast fails.
     */
    fun saveServerEffect(serverEffectInfo: Map<String, Any?>): Long? {
        if (database == null) return null
        try {
            val effectData = serverEffectInfo["effectData"] as Map<*, *>?
                ?: throw Exception()
            val effectDataInfo = effectData["effectDataInfo"] as Map<*, *>?
                ?: HashMap<String, Any>()
            val effectArray = effectData["effectArray"] as List<*>?
                ?: ArrayList<Any>()
            // Both timestamps are set locally to now, and no date from the input is read.
            val createdAt = Date()
            val updatedAt = Date()
            val effect = Effect(
                effectCode = ValueConverter.toStringOrNull(serverEffectInfo["effectCode"]),
                parentEffectCode = ValueConverter.toStringOrNull(serverEffectInfo["parentEffectCode"]),
                userCode = ValueConverter.toStringOrNull(serverEffectInfo["userCode"]),
                name = ValueConverter.toStringOrNull(serverEffectInfo["name"]) ?: "",
                username = ValueConverter.toStringOrNull(serverEffectInfo["username"]),
                description = ValueConverter.toStringOrNull(serverEffectInfo["description"]),
                createdAt = createdAt,
                updatedAt = updatedAt,
                effectDataInfo = JsonStore.toJsonString(effectDataInfo, true),
                effectArray = JsonStore.toJsonString(effectArray, true)
            )
            val id = database?.effectDao?.insertEffect(effect)
            postNotify()
            return id
        } catch (e: Exception) {
            return null
        }
    }
}
