/*
 * Holds playlists and their items in memory and saves the whole set as one JSON document in the
 * library folder. Every public call holds a single lock and first calls load. load rereads the
 * file only when the library folder's path differs from the last one read, or after init. Calls
 * that change data then write the full state back with save. The two id counters are saved
 * alongside the playlists.
 */
package playlist

import app.errors.JsonStore
import app.errors.ValueConverter
import me.tortalor.capriccio.MainApplication
import me.tortalor.capricciolib.audio.AudioPlaylistItem
import java.io.File

/**
 * The user's playlists and their items, kept in libraryFolder/playlists_v4.json. Items are stored
 * as AudioPlaylistItem maps and read back as {"playlistId", "playlistItemId", "playlistInfo"}.
 * Playlist and item ids are never reused. from/to in the move calls are positions.
 */
object PlaylistRepository {
    class Playlist(val id: Int, val name: String)

    /**
     * Each item pairs its playlist item id with the stored AudioPlaylistItem map.
     */
    private class Entry(val id: Int, var name: String, val items: MutableList<Pair<Int, Map<String, Any?>>>)

    private val lock = Any()
    /** The file the entries were read from; another libraryFolder means another file. */
    private var loadedPath: String? = null
    private var nextPlaylistId = 1
    private var nextItemId = 1
    private val playlists = mutableListOf<Entry>()

    private val filePath: String
        get() = File(MainApplication.libraryFolder, "playlists_v4.json").path

    /**
     * Clearing loadedPath makes load reread the file even when the folder has not changed.
     */
    fun init() = synchronized(lock) {
        loadedPath = null
        load()
    }

    @Suppress("UNCHECKED_CAST")
    private fun load() {
        val path = filePath
        if (path == loadedPath) return
        // The list is cleared only once the path differs, so playlists from an old folder never
        // mix with the new file's.
        playlists.clear()
        val json = JsonStore.readFileJson(path) as Map<String, Any?>?
        nextPlaylistId = ValueConverter.toInt(json?.get("nextPlaylistId")) ?: 1
        nextItemId = ValueConverter.toInt(json?.get("nextItemId")) ?: 1
        (json?.get("playlists") as List<Map<String, Any?>>?)?.forEach { p ->
            val id = ValueConverter.toInt(p["id"]) ?: return@forEach
            val items = mutableListOf<Pair<Int, Map<String, Any?>>>()
            (p["items"] as List<Map<String, Any?>>?)?.forEach { i ->
                val itemId = ValueConverter.toInt(i["playlistItemId"])
                val info = i["playlistInfo"] as Map<String, Any?>?
                if (itemId != null && info != null) items.add(itemId to info)
            }
            playlists.add(Entry(id, ValueConverter.toStringOrNull(p["name"]) ?: "", items))
        }
        // loadedPath is set only after the read finishes, so a read that throws is retried on the
        // next call.
        loadedPath = path
    }

    private fun save() {
        JsonStore.writeJsonFile(
            mapOf(
                "nextPlaylistId" to nextPlaylistId,
                "nextItemId" to nextItemId,
                "playlists" to playlists.map { p ->
                    mapOf(
                        "id" to p.id,
                        "name" to p.name,
                        "items" to p.items.map { mapOf("playlistItemId" to it.first, "playlistInfo" to it.second) }
                    )
                }
            ),
            filePath
        )
    }

    private fun find(playlistId: Int): Entry? = playlists.firstOrNull { it.id == playlistId }

    fun getPlaylists(): List<Playlist> = synchronized(lock) {
        load()
        playlists.map { Playlist(it.id, it.name) }
    }

    fun createPlaylist(name: String): Int = synchronized(lock) {
        load()
        // Post-increment: with nextPlaylistId at 3 the new playlist gets 3 and the counter becomes
        // 4.
        val id = nextPlaylistId++
        playlists.add(Entry(id, name, mutableListOf()))
        save()
        id
    }

    fun renamePlaylist(playlistId: Int, name: String) = synchronized(lock) {
        load()
        find(playlistId)?.let {
            it.name = name
            save()
        }
    }

    fun deletePlaylist(playlistId: Int) = synchronized(lock) {
        load()
        // The file is written only when some playlist was actually removed.
        if (playlists.removeAll { it.id == playlistId }) save()
    }

    fun movePlaylist(from: Int, to: Int) = synchronized(lock) {
        load()
        // to is an index into the list after removal: [a,b,c] with from 0 and to 2 becomes
        // [b,c,a]. A position out of range throws before save runs.
        playlists.add(to, playlists.removeAt(from))
        save()
    }

    fun getPlaylistItems(playlistId: Int): List<Map<String, Any?>> = synchronized(lock) {
        load()
        (find(playlistId)?.items ?: emptyList()).map {
            mapOf("playlistId" to playlistId, "playlistItemId" to it.first, "playlistInfo" to it.second)
        }
    }

    fun appendItems(playlistId: Int, items: List<AudioPlaylistItem>) = synchronized(lock) {
        load()
        val playlist = find(playlistId) ?: throw Exception("no playlist $playlistId")
        // Ids run consecutively: with nextItemId at 10, two items get 10 and 11, and the counter
        // ends at 12.
        items.forEach { playlist.items.add(nextItemId++ to it.toMap(false)) }
        save()
    }

    fun deletePlaylistItems(playlistItemIds: List<Int?>) = synchronized(lock) {
        load()
        // Matching ids are removed from every playlist, and a null in the list matches no item.
        playlists.forEach { p -> p.items.removeAll { playlistItemIds.contains(it.first) } }
        save()
    }

    fun movePlaylistItem(playlistId: Int, from: Int, to: Int) = synchronized(lock) {
        load()
        val items = find(playlistId)?.items ?: throw Exception("no playlist $playlistId")
        // Uses the same positions as movePlaylist; out-of-range positions throw and nothing is
        // saved.
        items.add(to, items.removeAt(from))
        save()
    }
}
