/*
 * Turns library records (albums, artists, genres or song ids) into playback or list changes. Each
 * startPlayOrAppend method takes a job id from JobManager and returns it at once. On an IO
 * coroutine it then gathers Song objects from LibraryManager, reporting fractional progress per
 * entry, and passes them to playOrAppendList. That method converts the songs to AudioPlaylistItem
 * and then replaces the AudioPlayer queue and starts playback, appends to the queue, or appends to
 * a stored playlist. After its try/catch, each job calls finishJob with numItems, which is 0 if
 * the hand-off failed.
 */
package library

import android.net.Uri
import app.library.Song
import app.library.toSongMap
import file.FileUtil
import playlist.PlaylistRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import me.tortalor.capricciolib.audio.AudioPlayer
import me.tortalor.capricciolib.audio.AudioPlaylistItem
import me.tortalor.capricciolib.audio.AudioSyncUtil
import app.errors.JobManager
import app.errors.ValueConverter
import java.util.Random

object LibraryUtil {

    /**
     * Each constant carries a string key, and fromValue looks it up in byKey. An unknown key
     * yields null instead of throwing as valueOf would.
     */
    enum class SortOrder(s: String)
    {
        Ascending("ascending"),
        Descending("descending");

        val key: String = s

        companion object
        {
            // Built once from entries, and the keys are distinct, so no entry is lost. Lookup is
            // case-sensitive: "Ascending" yields null, but "ascending" maps to Ascending.
            val byKey: Map<String, SortOrder> = entries.associateBy { it.key }

            fun fromValue(value: String): SortOrder?
            {
                return byKey[value]
            }
        }
    }

    /**
     * Same key lookup as SortOrder, for the fields albums can be sorted by.
     */
    enum class AlbumSortField(s: String)
    {
        AlbumName("albumName"),
        AlbumArtistName("albumArtistName");

        val key: String = s

        companion object
        {
            val byKey: Map<String, AlbumSortField> = entries.associateBy { it.key }

            fun fromValue(value: String): AlbumSortField?
            {
                return byKey[value]
            }
        }
    }

    /**
     * Same key lookup as SortOrder, for the fields songs can be sorted by.
     */
    enum class SongSortField(s: String)
    {
        Name("name"),
        AlbumName("albumName"),
        ArtistName("artistName");

        val key: String = s

        companion object
        {
            val byKey: Map<String, SongSortField> = entries.associateBy { it.key }

            fun fromValue(value: String): SongSortField?
            {
                return byKey[value]
            }
        }
    }

    /**
     * Returns null when fileSource names no known source, when path is missing, or when any cast
     * throws. A missing or non-string fileSource makes the first cast fail, and the catch turns
     * that into null.
     */
    fun resolveFileInfo(dbInfo: Map<String, Any?>): Map<String, Any?>?
    {
        try
        {
            val sourceType = FileUtil.SourceType.fromValue(dbInfo["fileSource"] as String) ?: return null
            return when (sourceType)
            {
                FileUtil.SourceType.Local -> {
                    // Local files keep a missing name or parent name as null.
                    val name: String? = dbInfo["fileName"] as String?
                    val path: String = dbInfo["path"] as String? ?: return null
                    val parentName: String? = dbInfo["fileParentName"] as String?
                    FileUtil.createLocalFileInfo(name, path, parentName, null)
                }
                FileUtil.SourceType.MediaStore -> {
                    // MediaStore entries replace a missing name or parent name with an empty
                    // string, and parse the stored path as a Uri.
                    val name: String = dbInfo["fileName"] as String? ?: ""
                    val path: String = dbInfo["path"] as String? ?: return null
                    val parentName: String = dbInfo["fileParentName"] as String? ?: ""
                    FileUtil.createMediaStoreFileInfo(name, Uri.parse(path), parentName, null)
                }
                else -> null
            }
        }
        catch (e: Exception)
        {
            e.printStackTrace()
        }
        return null
    }

    /**
     * Null and empty names are treated alike. Artist "A" with album "B" gives "A - B", artist "A"
     * with no album gives "A", and neither gives an empty string.
     */
    fun formatSongSubtitle(song: Song): String
    {
        val artistName: String = song.artistName ?: ""
        val albumName: String = song.albumName ?: ""
        if (artistName.isNotEmpty() && albumName.isNotEmpty())
        {
            return "$artistName - $albumName"
        }
        if (artistName.isNotEmpty())
        {
            return artistName
        }
        if (albumName.isNotEmpty())
        {
            return albumName
        }
        return ""
    }

    /**
     * Returns false only when the list step throws, for example a "playlist" type with no usable
     * playlistId. Songs whose conversion throws are skipped, so items can be shorter than songs.
     */
    private fun playOrAppendList(
        append: Boolean,
        params: Map<String, Any?>?,
        songs: List<Song>,
        startItemId: Int?
    ): Boolean
    {
        val items: ArrayList<AudioPlaylistItem> = ArrayList()
        var startIndex: Int? = null
        // map is used only for its side effects, and its result is discarded.
        songs.map { song ->
            try {
                val songId = song.songId
                items.add(AudioPlaylistItem.fromDbInfo(song.toSongMap()))
                // startIndex is a position in items, not in songs, so skipped songs do not shift
                // it. If several songs match, the last one wins.
                if (songId == startItemId)
                {
                    startIndex = items.size - 1
                }
            }
            catch (e: Exception)
            {
                e.printStackTrace()
            }
        }
        // With no startItemId, the start index is always null, even if a song id compared equal to
        // null. If startItemId matched no converted song, startIndex is also null, so the fallback
        // below chooses the start.
        val targetStartIndex: Int? = if (items.isNotEmpty() && startItemId == null) null else startIndex

        try
        {
            // A missing type means the now-playing list; other types are ignored
            when (ValueConverter.toStringOrNull(params?.get("type")))
            {
                "playlist" -> {
                    // A missing or unconvertible playlistId throws, and the catch below turns it
                    // into false. With append false, this branch changes nothing and still returns
                    // true.
                    val playlistId: Int = ValueConverter.toInt(params?.get("playlistId")) ?: throw Exception()
                    if (append)
                    {
                        PlaylistRepository.appendItems(playlistId, items)
                    }
                }
                null, "nowPlayingList" -> {
                    if (append)
                    {
                        AudioPlayer.playlist.addItems(items)
                    }
                    else
                    {
                        // Clearing first makes the new items start at index 0, so targetStartIndex
                        // points at the intended song.
                        AudioPlayer.playlist.clear()
                        AudioPlayer.playlist.addItems(items)
                        if (targetStartIndex != null)
                        {
                            AudioPlayer.playIndex(targetStartIndex, false)
                        }
                        else if (items.isNotEmpty())
                        {
                            // With shuffle on, the start is random over the whole list; five items
                            // give an index from 0 to 4. Otherwise playback starts at the first
                            // item.
                            val index: Int =
                                if (AudioPlayer.settings.shuffleType != AudioSyncUtil.ShuffleMode.Off)
                                    Random().nextInt(items.size)
                                else
                                    0
                            AudioPlayer.playIndex(index, false)
                        }
                        AudioPlayer.play(false)
                    }
                }
            }
            // Also reached when the type is not recognised, in which case nothing was changed.
            return true
        }
        catch (e: Exception)
        {
            e.printStackTrace()
            return false
        }
    }

    /**
     * Returns the job id before any work is done. The work runs in GlobalScope, so it is not
     * cancelled with any caller. Albums without an albumName are skipped, while albumArtistName
     * may be null.
     */
    fun startPlayOrAppendAlbums(
        albumList: List<Map<String, Any?>>,
        startItemId: Int?,
        append: Boolean,
        params: Map<String, Any?>? = null
    ): Int
    {
        val jobId = JobManager.nextId()
        GlobalScope.launch(Dispatchers.IO) {
            // Stays 0 unless playOrAppendList succeeds. It then counts gathered songs, not
            // converted items.
            var numItems = 0
            try
            {
                val items: MutableList<Song> = mutableListOf()
                for ((index, album) in albumList.withIndex())
                {
                    // A separate try for each entry means one failing lookup skips only that
                    // album.
                    try
                    {
                        // Progress is reported before each fetch as index/size. Four albums report
                        // 0, 0.25, 0.5 and 0.75, and completion is signalled only by finishJob.
                        // Inside the loop the size is never zero.
                        val albumName = album["albumName"] as String? ?: continue
                        val albumArtistName = album["albumArtistName"] as String?

                        JobManager.reportProgress(
                            jobId,
                            index.toDouble() / albumList.size.toDouble(),
                            mapOf("name" to albumName)
                        )
                        val songs = LibraryManager.getAlbumSongs(albumName, albumArtistName)
                        items.addAll(songs)
                    }
                    catch (e: Exception)
                    {
                        e.printStackTrace()
                    }
                }
                // Called even when nothing was gathered; in replace mode that clears the
                // now-playing list.
                if (playOrAppendList(append, params, items, startItemId))
                {
                    numItems = items.size
                }
            }
            catch (e: Exception)
            {
                e.printStackTrace()
            }
            // Placed after the try/catch, so a job ends after success or after a caught exception
            // alike.
            JobManager.finishJob(
                jobId,
                mapOf("numItems" to numItems)
            )
        }
        return jobId
    }

    /**
     * Same flow as for albums, keyed on artistName. Entries without it are skipped and report no
     * progress.
     */
    fun startPlayOrAppendArtists(
        artistList: List<Map<String, Any?>>,
        startItemId: Int?,
        append: Boolean,
        params: Map<String, Any?>? = null
    ): Int
    {
        val jobId = JobManager.nextId()
        GlobalScope.launch(Dispatchers.IO) {
            var numItems = 0
            try
            {
                val items: MutableList<Song> = mutableListOf()
                for ((index, artist) in artistList.withIndex())
                {
                    try
                    {
                        val artistName = artist["artistName"] as String? ?: continue
                        JobManager.reportProgress(
                            jobId,
                            index.toDouble() / artistList.size.toDouble(),
                            mapOf("name" to artistName)
                        )
                        val songs = LibraryManager.getArtistSongs(artistName)
                        items.addAll(songs)
                    }
                    catch (e: Exception)
                    {
                        e.printStackTrace()
                    }
                }
                if (playOrAppendList(append, params, items, startItemId))
                {
                    numItems = items.size
                }
            }
            catch (e: Exception)
            {
                e.printStackTrace()
            }
            JobManager.finishJob(
                jobId,
                mapOf("numItems" to numItems)
            )
        }
        return jobId
    }

    /**
     * Same flow as for albums, keyed on genreName and fetched with getGenreSongs.
     */
    fun startPlayOrAppendGenres(
        genreList: List<Map<String, Any?>>,
        startItemId: Int?,
        append: Boolean,
        params: Map<String, Any?>? = null
    ): Int
    {
        val jobId = JobManager.nextId()
        GlobalScope.launch(Dispatchers.IO) {
            var numItems = 0
            try
            {
                val items: MutableList<Song> = mutableListOf()
                for ((index, genre) in genreList.withIndex())
                {
                    try
                    {
                        val genreName = genre["genreName"] as String? ?: continue
                        JobManager.reportProgress(
                            jobId,
                            index.toDouble() / genreList.size.toDouble(),
                            mapOf("name" to genreName)
                        )
                        val songs = LibraryManager.getGenreSongs(genreName)
                        items.addAll(songs)
                    }
                    catch (e: Exception)
                    {
                        e.printStackTrace()
                    }
                }
                if (playOrAppendList(append, params, items, startItemId))
                {
                    numItems = items.size
                }
            }
            catch (e: Exception)
            {
                e.printStackTrace()
            }
            JobManager.finishJob(
                jobId,
                mapOf("numItems" to numItems)
            )
        }
        return jobId
    }

    /**
     * With a null list, the whole library is used and no progress is reported. Each entry needs
     * songId as an Int; any other type makes the cast throw, and that entry is skipped. name is
     * only used for the progress label.
     */
    fun startPlayOrAppendSongs(
        items: List<Map<String, Any?>>?,
        startItemId: Int?,
        append: Boolean,
        params: Map<String, Any?>? = null
    ): Int
    {
        val jobId = JobManager.nextId()
        GlobalScope.launch(Dispatchers.IO) {
            var numItems = 0
            try
            {
                // Without a list, every song in the library is used
                val songs: List<Song> = if (items == null)
                {
                    LibraryManager.getSongs()
                }
                else
                {
                    buildList {
                        for ((index, item) in items.withIndex())
                        {
                            try
                            {
                                val songId = item["songId"] as Int? ?: continue
                                val name = item["name"] as String? ?: ""
                                JobManager.reportProgress(
                                    jobId,
                                    index.toDouble() / items.size.toDouble(),
                                    mapOf("name" to name)
                                )
                                // Ids with no matching song are dropped silently, so songs can be
                                // shorter than items.
                                val song = LibraryManager.getSong(songId)
                                if (song != null)
                                {
                                    add(song)
                                }
                            }
                            catch (e: Exception)
                            {
                                e.printStackTrace()
                            }
                        }
                    }
                }
                if (playOrAppendList(append, params, songs, startItemId))
                {
                    // Counts the songs found, not the entries requested.
                    numItems = songs.size
                }
            }
            catch (e: Exception)
            {
                e.printStackTrace()
            }
            JobManager.finishJob(
                jobId,
                mapOf("numItems" to numItems)
            )
        }
        return jobId
    }

}
