/*
 * Keeps an ordered list of item maps with a current position, and works out the next or previous
 * position either in sequence or through a separate play order when shuffle is on. Each edit takes
 * the lock, changes the list, then posts change and index notifications to the listeners on the
 * main looper, so listeners run after the call has returned. The play order and its cursor are
 * cleared by clear, by setCurrentIndex with resetList, and by the shuffle callback registered on
 * the controller; advanceListIndex rebuilds the order lazily. setSettings moves that callback to a
 * new controller.
 */
package me.tortalor.capricciolib.audio

import android.os.Handler
import android.os.Looper
import androidx.media2.common.MediaItem
import file.AudioFile
import file.FileUtil
import java.util.Random

class AudioPlaylist {
    companion object {
        const val TAG = "AudioPlaylist"
    }

    enum class ChangeType(val label: String) {
        Add("add"),
        Remove("remove"),
        Move("move");

        companion object {
            /**
             * Maps each label back to its constant; a label with no match looks up as null.
             */
            val byLabel = values().associateBy { it.label }
        }
    }

    enum class UpdateReason(val label: String) {
        Unknown(""),
        Resize("resize"),
        Reorder("reorder"),
        Previous("previous"),
        Next("next"),
        IndexChange("indexChange");

        companion object {
            val byLabel = values().associateBy { it.label }
        }
    }

    /**
     * Both callbacks have empty default bodies, so a listener overrides only the one it needs.
     */
    interface PlaylistListener {
        fun onPlaylistChanged(reason: ChangeType) {}

        fun onIndexChanged(index: Int, size: Int, reason: UpdateReason) {}
    }

    /**
     * Every notification is posted through this main-looper handler, so listeners run on the main
     * thread and never inside the lock.
     */
    private val handler = Handler(Looper.getMainLooper())
    var items: ArrayList<Map<String, Any>> = ArrayList()
    private val lock = Any()

    /**
     * A value of -1 means there is no current item; setCurrentIndex on an empty list also yields
     * -1, because it clamps to 0 and then to size - 1.
     */
    var currentIndex = -1

    private var settings: PlaybackController = PlaybackController()
    private val settingsListener = object : PlaybackController.PlaybackListener {
        override fun onShuffleTypeChanged(shuffleType: AudioSyncUtil.ShuffleMode) {
            resetListIndices()
        }

        override fun onRepeatTypeChanged(type: AudioSyncUtil.RepeatMode) {}
    }

    private val random = Random()
    /**
     * The play order: playlist indices in the order used while shuffle is on. listIndicesIndex is
     * the cursor into it, and -1 means no step has been taken since the last reset.
     */
    private val listIndices: ArrayList<Int> = ArrayList()
    private var listIndicesIndex: Int = -1


    var listeners: MutableList<PlaylistListener> = mutableListOf()
    fun addListener(callback: PlaylistListener) {
        listeners.add(callback)
    }

    fun removeListener(callback: PlaylistListener) {
        listeners.remove(callback)
    }

    private fun notifyChangeListeners(playlist: AudioPlaylist, reason: ChangeType) {
        for (listener in playlist.listeners) {
            listener.onPlaylistChanged(reason)
        }
    }

    private fun notifyIndexListeners(
        playlist: AudioPlaylist, index: Int, size: Int, reason: UpdateReason
    ) {
        for (listener in playlist.listeners) {
            listener.onIndexChanged(index, size, reason)
        }
    }

    fun clear() {
        synchronized(lock) {
            items.clear()
            currentIndex = -1
            resetListIndices()
        }
        // Index listeners see index -1 and size 0.
        postChange(ChangeType.Remove)
        postIndexChange(UpdateReason.Resize)
    }

    /**
     * Applies the removals in the given order, shifting each remaining entry above a removed
     * position down by one so it still names the same original item. With 5 items, current 4 and
     * [1, 3], it removes item 1, turns 3 into 2 and removes that, leaving current 2.
     */
    fun removeIndices(indexList: List<Int>) {
        val indices = indexList.toMutableList()
        var idx = currentIndex
        synchronized(lock) {
            while (indices.size > 0) {
                val currentRemove = indices.removeAt(0)
                // Entries past the end are skipped, but they still shift the other entries and the
                // current index.
                if (items.size > currentRemove) {
                    items.removeAt(currentRemove)
                }
                for (i in indices.indices) {
                    if (indices[i] > currentRemove) {
                        indices[i]--
                    }
                }
                // If the current item itself is removed, idx stays put and so points at the item
                // that followed it.
                if (idx > currentRemove) {
                    idx--
                }
            }
        }

        setCurrentIndex(idx, true, UpdateReason.Resize)
        postChange(ChangeType.Remove)
    }

    // Moves through the shuffled play order, extending it when the new position lies outside it,
    // and returns the playlist index found there.
    fun advanceListIndex(amount: Int): Int {
        var newListIndex = listIndicesIndex + amount
        // Inside the existing order only the cursor moves; the order grows only when the target
        // falls outside it.
        if (newListIndex < 0 || newListIndex >= listIndices.size) {
            if (items.size <= 0) {
                return -1
            }

            var populated = false
            // On the first step after a reset, the current item is taken as slot 0, so amount 1
            // gives slot 1 and amount -1 gives slot -1.
            if (currentIndex >= 0 && listIndicesIndex < 0 && listIndices.size <= 0) {
                populated = true
                listIndices.add(currentIndex)
                newListIndex = amount
            }

            // Each missing slot is an independent random pick, so items can repeat. Prepending
            // raises newListIndex so it keeps naming the same slot.
            if (settings.shuffleType == AudioSyncUtil.ShuffleMode.RandomlySelect) {
                while (newListIndex < 0) {
                    val item = random.nextInt(items.size)
                    listIndices.add(0, item)
                    newListIndex++
                }
                while (newListIndex >= listIndices.size) {
                    val item = random.nextInt(items.size)
                    listIndices.add(item)
                }
            } else if (settings.shuffleType == AudioSyncUtil.ShuffleMode.Reorder) {
                val baseList = mutableListOf<Int>()
                for (i in items.indices) {
                    baseList.add(i)
                }

                // The first block is every other item in random order, placed before the current
                // item when going back. With 4 items, current 2 and amount -1, three items are
                // prepended and newListIndex becomes -1 + 3 = 2, the slot just before item 2.
                if (populated) {
                    val preList = mutableListOf<Int>()
                    for (i in items.indices) {
                        if (i != currentIndex) {
                            preList.add(i)
                        }
                    }
                    preList.shuffle()

                    if (amount < 0) {
                        listIndices.addAll(0, preList)
                        newListIndex += preList.size
                    } else {
                        listIndices.addAll(preList)
                    }
                }

                while (newListIndex < 0) {
                    baseList.shuffle()
                    listIndices.addAll(0, baseList)
                    newListIndex += baseList.size
                }
                while (newListIndex >= listIndices.size) {
                    baseList.shuffle()
                    listIndices.addAll(baseList)
                }
            } else {
                // Any other mode returns -1 and leaves the cursor unchanged.
                return -1
            }
        }

        listIndicesIndex = newListIndex

        return listIndices[listIndicesIndex]
    }

    /**
     * Mirrors the current index: with 5 items, 1 becomes 3. A current index of -1 gives 5, which
     * setCurrentIndex clamps to 4.
     */
    fun reverse() {
        if (items.size <= 0) return

        var newIndex = -1
        synchronized(lock) {
            items.reverse()
            newIndex = (items.size - 1) - currentIndex
        }
        postChange(ChangeType.Move)
        setCurrentIndex(newIndex, true, UpdateReason.Reorder)
    }

    /**
     * Builds a new list from a shuffled permutation and notes where the old current item lands. If
     * there is no current item, newIndex stays -1 and is clamped to 0. The items field then refers
     * to a new list, so a list taken earlier from getItemMaps no longer follows the playlist.
     */
    fun shuffle() {
        if (items.size <= 0) return

        var newIndex = -1
        synchronized(lock) {
            val origList = mutableListOf<Int>()
            for (i in items.indices) {
                origList.add(i)
            }
            origList.shuffle()

            val newList = ArrayList<Map<String, Any>>()
            for (value in origList) {
                if (value == currentIndex) {
                    newIndex = newList.size
                }

                newList.add(items[value])
            }

            items = newList
        }
        postChange(ChangeType.Move)
        setCurrentIndex(newIndex, true, UpdateReason.Reorder)
    }


    /**
     * A negative override appends the item. Returns the position it was inserted at. The play
     * order is not reset here.
     */
    fun addItem(item: AudioPlaylistItem, indexOverride: Int = -1): Int {
        var index = indexOverride
        synchronized(lock) {
            if (index < 0) {
                index = items.size
                items.add(item.toMap())
            } else {
                items.add(index, item.toMap())
                // The current item moves up with the items after it.
                if (index <= currentIndex) currentIndex++
            }
        }
        postChange(ChangeType.Add)
        postIndexChange(UpdateReason.Resize)

        return index
    }

    fun addItems(itemList: List<AudioPlaylistItem>, indexOverride: Int = -1): Int {
        val list = ArrayList<Map<String, Any>>()
        for (item in itemList) {
            list.add(item.toMap())
        }

        return addItemMaps(list, indexOverride)
    }

    fun addItemMaps(itemList: List<Map<String, Any>>, indexOverride: Int = -1): Int {
        var index = indexOverride
        synchronized(lock) {
            if (index < 0) {
                index = this@AudioPlaylist.items.size
                this@AudioPlaylist.items.addAll(itemList)
            } else {
                this@AudioPlaylist.items.addAll(index, itemList)
                // Inserting at or before the current item moves it up by the count: with current
                // 2, inserting 3 maps at 1 gives current 5.
                if (index <= currentIndex) currentIndex += itemList.size
            }
        }

        postChange(ChangeType.Add)
        postIndexChange(UpdateReason.Resize)

        return index
    }

    /**
     * Clamps into 0..size-1, so 7 with 5 items gives 4. The index notification is posted even when
     * the value has not changed.
     */
    fun setCurrentIndex(index: Int, resetList: Boolean, reason: UpdateReason) {
        if (resetList) {
            resetListIndices()
        }
        val clampedIndex = if (index < 0) 0 else index
        currentIndex = if (clampedIndex >= items.size) {
            items.size - 1
        } else {
            clampedIndex
        }

        postIndexChange(reason)
    }

    private fun resetListIndices() {
        listIndices.clear()
        listIndicesIndex = -1
    }

    fun getSize(): Int {
        synchronized(lock) {
            return items.size
        }
    }

    fun getCurrentItem(): AudioPlaylistItem? {
        val preItem = getCurrentItemMap() ?: return null
        return AudioPlaylistItem(preItem)
    }

    /**
     * Null when the list is empty or the current index is out of range.
     */
    fun getCurrentItemMap(): Map<String, Any>? {
        synchronized(lock) {
            return if (items.size > 0) {
                if (currentIndex < 0) {
                    null
                } else {
                    if (currentIndex >= items.size) {
                        null
                    } else {
                        items[currentIndex]
                    }
                }
            } else null
        }
    }

    /**
     * Returns the backing list itself; the lock only covers reading the reference, so later edits
     * show through until shuffle replaces the list.
     */
    fun getItemMaps(): List<Map<String, Any>> {
        synchronized(lock) {
            return items
        }
    }

    fun getMediaItems(): List<MediaItem> {
        val list = mutableListOf<MediaItem>()

        synchronized(lock) {
            for (item in items) {
                val audioItem = AudioPlaylistItem(item)
                list.add(audioItem.toMediaItem())
            }
        }

        return list
    }

    /**
     * Detaches the callback from the old controller before attaching it to the new one, so only
     * the active controller's shuffle changes reset the play order.
     */
    fun setSettings(setting: PlaybackController) {
        this.settings.removeCallback(settingsListener)
        this.settings = setting
        setting.addCallback(settingsListener)
    }

    /**
     * True only in Off shuffle mode without repeat-all, when the current item is the last one. An
     * empty list also counts as the end, since -1 + 1 >= 0.
     */
    fun isAtEnd(): Boolean {
        return settings.shuffleType == AudioSyncUtil.ShuffleMode.Off && settings.repeatType != AudioSyncUtil.RepeatMode.All && currentIndex + 1 >= items.size
    }

    /**
     * indexTo is a position in the list after the removal. The moved current item stays current.
     * An item moved from after the current one to at or before it shifts the current index up:
     * with current 2, moving 4 to 1 gives 3. An index notification is posted only when the current
     * index is adjusted.
     */
    fun moveItem(indexFrom: Int, indexTo: Int) {
        if (items.size <= indexFrom) return

        synchronized(lock) {
            val item = items[indexFrom]
            items.removeAt(indexFrom)
            items.add(indexTo, item)
        }
        postChange(ChangeType.Move)

        if (indexFrom == currentIndex) {
            setCurrentIndex(indexTo, true, UpdateReason.Reorder)
            return
        }

        if (indexFrom > currentIndex && indexTo <= currentIndex) {
            setCurrentIndex(currentIndex + 1, true, UpdateReason.Reorder)
        } else if (indexFrom < currentIndex && indexTo >= currentIndex) {
            setCurrentIndex(currentIndex - 1, true, UpdateReason.Reorder)
        }
    }

    /**
     * In Off mode this wraps from the last item to 0. Otherwise it moves the play-order cursor as
     * a side effect.
     */
    fun getNextIndex(): Int {
        if (items.size <= 0) {
            return -1
        }

        return if (settings.shuffleType == AudioSyncUtil.ShuffleMode.Off) {
            (currentIndex + 1) % items.size
        } else {
            advanceListIndex(1)
        }
    }

    /**
     * In Off mode this wraps backwards: with 5 items, 0 becomes (0 + 5 - 1) % 5 = 4.
     */
    fun getPreviousIndex(): Int {
        if (items.size <= 0) {
            return -1
        }

        return if (settings.shuffleType == AudioSyncUtil.ShuffleMode.Off) {
            (currentIndex + items.size - 1) % items.size
        } else {
            advanceListIndex(-1)
        }
    }

    fun postChange(reason: ChangeType) {
        handler.post {
            notifyChangeListeners(this@AudioPlaylist, reason)
        }
    }

    fun postIndexChange(reason: UpdateReason) {
        // Captures the values now, so each listener sees the state at post time rather than at
        // delivery time.
        val indexCopy = currentIndex
        val sizeCopy = items.size
        handler.post {
            notifyIndexListeners(this@AudioPlaylist, indexCopy, sizeCopy, reason)
        }
    }

    /**
     * A null item or null preferred info gives null.
     */
    fun getAudioFile(item: AudioPlaylistItem?): AudioFile? {
        val preInfo = item?.getPreferredInfo() ?: return null
        return FileUtil.createFileFromInfo(preInfo)
    }
}
