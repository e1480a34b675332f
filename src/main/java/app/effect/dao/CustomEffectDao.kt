/*
 * Keeps the user's effects in the Effect table. The plain queries read and write whole columns,
 * and the open methods build edits on top of them. List position lives in effectOrder:
 * insertEffect appends after the largest value, and moveEffect renumbers the whole list from 0.
 * Components and data info are JSON text. Each edit reads that text, changes it in memory with
 * org.json, writes it back whole and stamps modifiedDate. The read and the write of one edit
 * commit as one transaction.
 */
package app.effect.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import app.errors.JsonStore
import java.util.Date
import org.json.JSONArray
import org.json.JSONObject

/**
 * Abstract class rather than interface, so the edits of the JSON columns can have bodies next to
 * the queries. Component indices are positions in effectArrayJson; an index out of range leaves
 * the effect unchanged.
 */
@Dao
abstract class CustomEffectDao {

    /* ---------- Queries ---------- */

    @Insert(onConflict = OnConflictStrategy.ABORT)
    abstract fun insert(effect: Effect): Long

    /**
     * Leaves a gap in effectOrder. The relative order stays the same, and the next moveEffect
     * closes the gap when it renumbers.
     */
    @Query("DELETE FROM Effect WHERE effectId = :effectId")
    abstract fun deleteEffect(effectId: Int)

    /**
     * Leaves out the two JSON columns, so the list carries no component data. effectId breaks ties
     * between equal effectOrder values.
     */
    @Query("SELECT effectId, serverEffectCode, serverParentEffectCode, serverUserCode, name, author, description, tags, createdDate, modifiedDate, effectOrder FROM Effect ORDER BY effectOrder ASC, effectId ASC")
    abstract fun getAllEffects(): List<EffectSummary>

    @Query("SELECT * FROM Effect WHERE effectId = :effectId")
    abstract fun getEffect(effectId: Int): EffectDetail?

    @Query("SELECT MAX(effectOrder) FROM Effect")
    abstract fun getMaxEffectOrder(): Int?

    @Query("SELECT effectId FROM Effect ORDER BY effectOrder ASC, effectId ASC")
    abstract fun getEffectIdsInOrder(): List<Int>

    /**
     * Does not touch modifiedDate, so reordering does not count as editing an effect.
     */
    @Query("UPDATE Effect SET effectOrder = :effectOrder WHERE effectId = :effectId")
    abstract fun setEffectOrder(effectId: Int, effectOrder: Int)

    @Query("UPDATE Effect SET name = :name, modifiedDate = :modifiedDate WHERE effectId = :effectId")
    abstract fun setName(effectId: Int, name: String, modifiedDate: Date)

    @Query("UPDATE Effect SET description = :description, modifiedDate = :modifiedDate WHERE effectId = :effectId")
    abstract fun setDescription(effectId: Int, description: String?, modifiedDate: Date)

    @Query("UPDATE Effect SET serverEffectCode = :effectCode, serverParentEffectCode = :parentEffectCode, serverUserCode = :userCode, modifiedDate = :modifiedDate WHERE effectId = :effectId")
    abstract fun setServerCodes(effectId: Int, effectCode: String?, parentEffectCode: String?, userCode: String?, modifiedDate: Date)

    /**
     * Returns null both when the row is missing and when the column is NULL. The edits below treat
     * either case as nothing to change.
     */
    @Query("SELECT effectArrayJson FROM Effect WHERE effectId = :effectId")
    abstract fun getEffectArrayJson(effectId: Int): String?

    @Query("UPDATE Effect SET effectArrayJson = :effectArrayJson, modifiedDate = :modifiedDate WHERE effectId = :effectId")
    abstract fun setEffectArrayJson(effectId: Int, effectArrayJson: String, modifiedDate: Date)

    @Query("SELECT effectDataInfoJson FROM Effect WHERE effectId = :effectId")
    abstract fun getEffectDataInfoJson(effectId: Int): String?

    @Query("UPDATE Effect SET effectDataInfoJson = :effectDataInfoJson, modifiedDate = :modifiedDate WHERE effectId = :effectId")
    abstract fun setEffectDataInfoJson(effectId: Int, effectDataInfoJson: String, modifiedDate: Date)

    /* ---------- Effects ---------- */

    /**
     * A new effect goes to the end of the list. Returns the new effectId.
     */
    @Transaction
    open fun insertEffect(effect: Effect): Long {
        // MAX is null on an empty table, so the first effect gets order 0. If the largest order is
        // 4, the new effect gets 5.
        val order = (getMaxEffectOrder() ?: -1) + 1
        // copy replaces whatever effectOrder the caller set.
        return insert(effect.copy(effectOrder = order))
    }

    open fun renameEffect(effectId: Int, name: String) {
        // A single UPDATE, so no @Transaction is needed. Date() stamps modifiedDate with the
        // current time.
        setName(effectId, name, Date())
    }

    open fun updateDescription(effectId: Int, description: String) {
        setDescription(effectId, description, Date())
    }

    open fun updateEffectFields(effectId: Int, effectCode: String?, parentEffectCode: String?, userCode: String?) {
        setServerCodes(effectId, effectCode, parentEffectCode, userCode, Date())
    }

    /**
     * Moves the effect to position newOrder of the list and numbers the list 0, 1, 2, ... again.
     */
    @Transaction
    open fun moveEffect(effectId: Int, newOrder: Int) {
        // Example: the ids in order are [7, 3, 9] and 9 moves to 0. Removing 9 gives [7, 3],
        // inserting it at 0 gives [9, 7, 3], and the rows get orders 0, 1 and 2.
        val ids = getEffectIdsInOrder().toMutableList()
        // An unknown effectId changes nothing.
        if (!ids.remove(effectId)) return
        // newOrder is clamped against the list without the moved effect. On a three-effect list,
        // 10 puts it last and -1 puts it first.
        ids.add(newOrder.coerceIn(0, ids.size), effectId)
        ids.forEachIndexed { order, id -> setEffectOrder(id, order) }
    }

    /* ---------- Effect data info ---------- */

    /**
     * Sets one property of effectDataInfoJson; a null value removes it.
     */
    @Transaction
    open fun updateEffectDataInfo(effectId: Int, key: String, value: Any?) {
        val json = getEffectDataInfoJson(effectId) ?: return
        // Throws JSONException when the stored text is not a JSON object, and then nothing is
        // written.
        val info = JSONObject(json)
        info.put(key, JsonStore.toJsonValue(value))
        setEffectDataInfoJson(effectId, info.toString(), Date())
    }

    /* ---------- Components ---------- */

    /**
     * Appends a component (a JSON object) and returns its index, or null without the effect.
     */
    @Transaction
    open fun addComponent(effectId: Int, componentJson: String): Int? {
        val json = getEffectArrayJson(effectId) ?: return null
        val components = JSONArray(json)
        // Text that is not a JSON object throws here, before anything is written.
        components.put(JSONObject(componentJson))
        setEffectArrayJson(effectId, components.toString(), Date())
        // With three components before the call, the new one sits at index 3.
        return components.length() - 1
    }

    /**
     * Replaces the component at componentIndex with data.
     */
    @Transaction
    open fun updateComponentData(effectId: Int, componentIndex: Int, data: Map<String, Any?>) {
        val json = getEffectArrayJson(effectId) ?: return
        val components = JSONArray(json)
        if (componentIndex < 0 || componentIndex >= components.length()) return
        // The whole component is replaced, not merged with its old keys.
        components.put(componentIndex, JsonStore.toJsonValue(data))
        setEffectArrayJson(effectId, components.toString(), Date())
    }

    /**
     * Moves the component at componentIndex one place down (towards the end).
     */
    @Transaction
    open fun moveComponentDown(effectId: Int, componentIndex: Int) {
        // On the last component, the second index equals the length, so swapComponents leaves the
        // effect unchanged.
        swapComponents(effectId, componentIndex, componentIndex + 1)
    }

    /**
     * Moves the component at componentIndex one place up (towards the start).
     */
    @Transaction
    open fun moveComponentUp(effectId: Int, componentIndex: Int) {
        // On index 0, the second index is -1, so nothing moves.
        swapComponents(effectId, componentIndex, componentIndex - 1)
    }

    @Transaction
    open fun deleteComponent(effectId: Int, componentIndex: Int) {
        val json = getEffectArrayJson(effectId) ?: return
        val components = JSONArray(json)
        if (componentIndex < 0 || componentIndex >= components.length()) return
        // Later components shift down by one, so any index the caller holds for them is now one
        // too large.
        components.remove(componentIndex)
        setEffectArrayJson(effectId, components.toString(), Date())
    }

    private fun swapComponents(effectId: Int, first: Int, second: Int) {
        val json = getEffectArrayJson(effectId) ?: return
        val components = JSONArray(json)
        // Both positions are checked, so a move past either end writes nothing and leaves
        // modifiedDate as it was.
        if (first < 0 || second < 0 || first >= components.length() || second >= components.length()) return
        val item = components.get(first)
        components.put(first, components.get(second))
        components.put(second, item)
        setEffectArrayJson(effectId, components.toString(), Date())
    }
}
