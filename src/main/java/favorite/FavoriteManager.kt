/*
 * Keeps an ordered list of folder favorites in memory and mirrors it to a JSON file in the library
 * folder. Every public call takes the lock and calls load first. load rereads the file only when
 * the library folder path differs from the one last loaded, so a changed libraryFolder switches to
 * that folder's list on the next call. Each change edits the in-memory list and then save rewrites
 * the whole file, nextId included. init clears loadedPath, which forces a reread.
 */
package favorite

import app.errors.JsonStore
import app.errors.ValueConverter
import me.tortalor.capriccio.MainApplication
import java.io.File

/**
 * Folder favorites, keyed like the tag cache by (source, sourceIdentifier, path, fileId), each
 * with a display name. Kept in order in libraryFolder/favorites_v4.json. A null key and an empty
 * one are the same key.
 */
object FavoriteManager {
    class Favorite(
        val id: Int,
        val source: String?,
        val sourceIdentifier: String?,
        val path: String?,
        val fileId: String?,
        val name: String?
    )

    private val lock = Any()
    /** The file the entries were read from; another libraryFolder means another file. */
    private var loadedPath: String? = null
    /**
     * Ids come from this counter, and it is saved with the list, so ids of deleted favorites are
     * not handed out again after a reload. It falls back to 1 when the file has no readable value.
     */
    private var nextId = 1
    private val favorites = mutableListOf<Favorite>()

    private val filePath: String
        get() = File(MainApplication.libraryFolder, "favorites_v4.json").path

    fun init() = synchronized(lock) {
        loadedPath = null
        load()
    }

    @Suppress("UNCHECKED_CAST")
    private fun load() {
        val path = filePath
        // Skipping here keeps the in-memory list, and any unsaved order, while the file path is
        // unchanged.
        if (path == loadedPath) return
        favorites.clear()
        val json = JsonStore.readFileJson(path) as Map<String, Any?>?
        nextId = ValueConverter.toInt(json?.get("nextId")) ?: 1
        (json?.get("favorites") as List<Map<String, Any?>>?)?.forEach {
            // An entry without a readable id is dropped, and it disappears from the file at the
            // next save.
            val id = ValueConverter.toInt(it["id"]) ?: return@forEach
            favorites.add(
                Favorite(
                    id,
                    ValueConverter.toStringOrNull(it["source"]),
                    ValueConverter.toStringOrNull(it["identifier"]),
                    ValueConverter.toStringOrNull(it["path"]),
                    ValueConverter.toStringOrNull(it["fileId"]),
                    ValueConverter.toStringOrNull(it["name"])
                )
            )
        }
        // This is set only after parsing finishes. If anything above throws, loadedPath keeps its
        // old value and a later call reads the file again.
        loadedPath = path
    }

    private fun save() {
        JsonStore.writeJsonFile(
            mapOf(
                "nextId" to nextId,
                "favorites" to favorites.map {
                    mapOf(
                        "id" to it.id,
                        "source" to it.source,
                        "identifier" to it.sourceIdentifier,
                        "path" to it.path,
                        "fileId" to it.fileId,
                        "name" to it.name
                    )
                }
            ),
            filePath
        )
    }

    /**
     * The ?: "" makes null and "" equal. For example, a favorite stored with fileId null matches a
     * lookup with fileId "".
     */
    private fun matches(f: Favorite, source: String?, sourceIdentifier: String?, path: String?, fileId: String?) =
        (f.source ?: "") == (source ?: "") &&
            (f.sourceIdentifier ?: "") == (sourceIdentifier ?: "") &&
            (f.path ?: "") == (path ?: "") &&
            (f.fileId ?: "") == (fileId ?: "")

    fun getFavorites(): List<Favorite> = synchronized(lock) {
        load()
        // The copy keeps callers from seeing later changes made under the lock.
        favorites.toList()
    }

    /**
     * Returns the id of the new favorite, or of the one already stored under the same key.
     */
    fun appendFavorite(source: String?, sourceIdentifier: String?, path: String?, fileId: String?, name: String?): Int? =
        synchronized(lock) {
            load()
            // The return leaves appendFavorite itself, because synchronized is inline. The
            // existing entry's name is left unchanged and nothing is saved.
            favorites.firstOrNull { matches(it, source, sourceIdentifier, path, fileId) }?.let { return it.id }
            val favorite = Favorite(nextId++, source, sourceIdentifier, path, fileId, name)
            favorites.add(favorite)
            save()
            favorite.id
        }

    fun deleteFavoriteById(id: Int) = synchronized(lock) {
        load()
        // Saves even when no id matched.
        favorites.removeAll { it.id == id }
        save()
    }

    fun deleteFavoriteByKey(source: String, sourceIdentifier: String?, path: String?, fileId: String?) =
        synchronized(lock) {
            load()
            favorites.removeAll { matches(it, source, sourceIdentifier, path, fileId) }
            save()
        }

    /**
     * Moves the favorite fromId to the place of the favorite toId.
     */
    fun moveFavorite(fromId: Int, toId: Int) = synchronized(lock) {
        load()
        val from = favorites.indexOfFirst { it.id == fromId }
        val to = favorites.indexOfFirst { it.id == toId }
        if (from < 0 || to < 0) throw Exception("no favorite $fromId or $toId")
        // to is taken before the removal, so the moved item ends up at index to. For example, with
        // [a, b, c], moving a onto c gives removeAt(0) → [b, c], then add(2, a) → [b, c, a].
        // Moving c onto a gives [c, a, b].
        favorites.add(to, favorites.removeAt(from))
        save()
    }

    fun hasFavorite(source: String, sourceIdentifier: String, path: String, fileId: String): Boolean =
        synchronized(lock) {
            load()
            favorites.any { matches(it, source, sourceIdentifier, path, fileId) }
        }
}
