/*
 * Turns file-info maps, which use the InfoKey strings as keys, into AudioFile objects, builds
 * those maps, and wraps the callback-based AudioFile operations in blocking calls that wait on a
 * CountDownLatch. The three start…Job methods return a JobManager id at once, gather
 * AudioPlaylistItem lists on the IO dispatcher, hand them to playAudioItems, and end with
 * finishJob reporting numItems. Directory playback goes through collectAudioItems, which recurses
 * through listFilesBlocking and listFiles, and listFiles fills its defaults from SettingsManager.
 * copyFile and moveFile check the destination first, try the file's own copy or move, and then
 * fall back to streaming bytes, and for moves to copying plus deleteFile. The path helpers work on
 * plain strings and accept either slash or backslash as a separator.
 */
package file

import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import playlist.PlaylistRepository
import me.tortalor.capricciolib.audio.AudioPlayer
import me.tortalor.capricciolib.audio.AudioPlaylistItem
import me.tortalor.capricciolib.audio.AudioSyncUtil
import settings.SettingsManager
import app.errors.ErrorMessages
import app.errors.JobManager
import app.errors.ValueConverter
import java.io.InputStream
import java.io.OutputStream
import java.util.Collections
import java.util.HashMap
import java.util.Random
import java.util.concurrent.CountDownLatch

object FileUtil {
    private const val TAG = "FileUtil"

    /**
     * Maps the stored source string to a kind of file. fromValue is an exact, case-sensitive match
     * and gives null for any other string. isRemoteSource is true for the four cloud kinds plus
     * URLStreaming, FTP and WebDAV, and createFileFromInfo relies on it to route every remote kind
     * except URLStreaming to NetworkFile.
     */
    enum class SourceType(val value: String) {
        Unknown("unknown"),
        Local("local"),
        MediaStore("mediastore"),
        Asset("asset"),
        IPod("ipod"),
        URLStreaming("urlstreaming"),
        Dropbox("dropbox"),
        Box("box"),
        GoogleDrive("googledrive"),
        OneDrive("onedrive"),
        FTP("ftp"),
        WebDAV("webdav");

        val isCloudSource: Boolean
            get() = listOf(
                Dropbox, Box, GoogleDrive, OneDrive
            ).contains(this)

        val isStreamingSource: Boolean
            get() = listOf(
                URLStreaming, FTP, WebDAV
            ).contains(this)

        val isRemoteSource: Boolean
            get() = isStreamingSource || isCloudSource

        companion object {
            private val byValue: Map<String, SourceType> = values().associateBy { it.value }
            fun fromValue(value: String): SourceType? = byValue[value]
        }
    }

    /**
     * The string values are what the settings store, so listFiles can turn a saved setting back
     * into a constant; an unknown string gives null.
     */
    enum class SortTarget(val value: String) {
        Name("name"),
        Size("size"),
        LastModified("lastModified");

        companion object {
            private val byValue: Map<String, SortTarget> =
                values().associateBy { it.value }
            fun fromValue(value: String): SortTarget? = byValue[value]
        }
    }

    enum class SortOrder(val value: String) {
        Ascending("ascending"),
        Descending("descending");

        companion object {
            private val byValue: Map<String, SortOrder> =
                values().associateBy { it.value }
            fun fromValue(value: String): SortOrder? = byValue[value]
        }
    }

    enum class NameSortMode(val value: String) {
        CaseSensitve("case"),
        CaseInsensitive("nocase"),
        NaturalCaseSensitive("naturalCase"),
        NaturalCaseInsensitive("naturalNocase");

        companion object {
            private val byValue: Map<String, NameSortMode> = values().associateBy { it.value }
            fun fromValue(value: String): NameSortMode? = byValue[value]
        }
    }

    /**
     * The value strings are the keys of every file-info map in this object. createFileInfo,
     * filterFileInfo and the create…FileInfo builders write them, and createFileFromInfo reads
     * Source to choose the class.
     */
    enum class InfoKey(val value: String) {
        Source("source"),
        SourceIdentifier("identifier"),
        Name("name"),
        Path("path"),
        FileId("fileId"),
        ParentName("parentName"),
        ParentPath("parentPath"),
        ParentFileId("parentFileId"),
        IsDirectory("isDirectory"),
        IsPlaylist("isPlaylist"),
        AudioStartOffset("audioStartOffset"),
        AudioEndOffset("audioEndOffset"),
        Size("size"),
        LastModified("lastModified");

        companion object {
            private val byValue: Map<String, InfoKey> =
                values().associateBy { it.value }
        }
    }

    /**
     * Adds a forward slash only when path does not already end in / or \. So joinPath("music",
     * "a.mp3") and joinPath("music/", "a.mp3") both give "music/a.mp3", and an empty path gives
     * "/a.mp3".
     */
    fun joinPath(path: String, name: String): String {
        val sb = StringBuilder()
        if (!path.endsWith("/") && !path.endsWith("\\")) {
            sb.append(path)
            sb.append('/')
        } else {
            sb.append(path)
        }
        sb.append(name)
        return sb.toString()
    }

    /**
     * Builds a minimal info map with no name and turns it into an AudioFile, so it returns null
     * exactly when createFileFromInfo does.
     */
    fun createFileFromParams(
        isDirectory: Boolean,
        source: String?,
        sourceIdentifier: String?,
        path: String?,
        fileId: String?
    ): AudioFile? {
        return createFileFromInfo(
            createFileInfo(
                isDirectory, source, sourceIdentifier, path, fileId
            )
        )
    }

    /**
     * Returns null when the Source key is missing or names no handled kind; Unknown and IPod fall
     * to that branch too. A Source key holding null becomes the string "null" through toString,
     * which fromValue does not know, so that case also gives null.
     */
    fun createFileFromInfo(info: Map<String, Any?>): AudioFile? {
        var file: AudioFile? = null
        try {
            if (info.containsKey(InfoKey.Source.value)) {
                val type = SourceType.fromValue(info[InfoKey.Source.value].toString())
                // URLStreaming must be checked before isRemoteSource, because it counts as a
                // streaming and therefore remote kind. Moving the remote branch up would turn URL
                // entries into NetworkFile objects.
                file = when {
                    type == SourceType.Local -> LocalFile()
                    type == SourceType.MediaStore -> MediaStoreFile()
                    type == SourceType.Asset -> AssetFileSource()
                    type == SourceType.URLStreaming -> UrlStreamingFile()
                    type != null && type.isRemoteSource -> NetworkFile()
                    else -> return null
                }
                // If populateFromInfo throws, the catch below prints the trace and the object
                // created above is still returned.
                file.populateFromInfo(info)
            } else {
                return null
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return file
    }

    /**
     * A null argument leaves its key out instead of storing null, which is why the result can be
     * typed Map<String, Any>. IsDirectory is the one key that is always present. Example:
     * createFileInfo(false, "local", null, "/a.mp3", null) holds only isDirectory, source and
     * path.
     */
    fun createFileInfo(
        isDirectory: Boolean,
        source: String?,
        sourceIdentifier: String?,
        path: String?,
        fileId: String?,
        name: String? = null
    ): Map<String, Any> {
        val info = mutableMapOf<String, Any>()
        info[InfoKey.IsDirectory.value] = isDirectory
        if (source != null) {
            info[InfoKey.Source.value] = source
        }
        if (sourceIdentifier != null) {
            info[InfoKey.SourceIdentifier.value] = sourceIdentifier
        }
        if (path != null) {
            info[InfoKey.Path.value] = path
        }
        if (fileId != null) {
            info[InfoKey.FileId.value] = fileId
        }
        if (name != null) {
            info[InfoKey.Name.value] = name
        }
        return info
    }

    /**
     * Keeps the identity and playback-range keys and drops everything else, including Size and
     * LastModified. A key that is absent stays absent, while a key present with a null value is
     * copied as null.
     */
    fun filterFileInfo(info: Map<String, Any?>): Map<String, Any?> {
        val filteredInfo = HashMap<String, Any?>()
        val keysToFilter = listOf(
            InfoKey.Source,
            InfoKey.SourceIdentifier,
            InfoKey.Name,
            InfoKey.Path,
            InfoKey.FileId,
            InfoKey.ParentName,
            InfoKey.ParentPath,
            InfoKey.ParentFileId,
            InfoKey.IsDirectory,
            InfoKey.IsPlaylist,
            InfoKey.AudioStartOffset,
            InfoKey.AudioEndOffset
        )
        keysToFilter.forEach { key ->
            if (info.containsKey(key.value)) {
                filteredInfo[key.value] = info[key.value]
            }
        }
        return filteredInfo
    }

    /**
     * Returns the job id at once. The work runs on the IO dispatcher, and finishJob is always
     * sent, with 0 items if the job failed early.
     */
    fun startPlayOrAppendPlaylistItemsJob(
        itemList: List<Map<String, Any?>>?,
        playlistId: Int?,
        playlistItemId: Int?,
        append: Boolean,
        info: Map<String, Any?>? = null
    ): Int {
        // The id is taken before launching so the caller gets it at once and can match later
        // progress and finishJob events to it.
        val id = JobManager.nextId()
        GlobalScope.launch(Dispatchers.IO) {
            var numItems = 0
            try {
                var targetIndex: Int? = null
                val list = arrayListOf<AudioPlaylistItem>()

                // An explicit itemList wins, and playlistId is read only when itemList is null. If
                // both are null, the list stays empty and playAudioItems still runs with no items.
                val items = itemList ?: playlistId?.let { PlaylistRepository.getPlaylistItems(it) }
                items?.let {
                    // Inside this block, id is the requested playlist item id and shadows the job
                    // id. finishJob below sits outside the block and gets the job id.
                    val id = playlistItemId
                    for (e in items) {
                        try {
                            val itemId = ValueConverter.toInt(e?.get("playlistItemId"))
                            val infoMap =
                                (e["playlistInfo"] as Map<String, Any?>?) ?: throw Exception()
                            list.add(AudioPlaylistItem(infoMap))
                            // targetIndex points at the entry's place in list, not in items, so
                            // skipped entries shift it. If several entries share the id, the last
                            // one wins.
                            if (itemId != null && itemId == id) {
                                targetIndex = list.size - 1
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }

                    }
                }

                if (list.size > 0 && playlistItemId == null) {
                    targetIndex = null
                }
                playAudioItems(append, info, list, targetIndex)
                // numItems is set only after playAudioItems returns, so an exception thrown before
                // this point reports 0.
                numItems = list.size
            } catch (e: Exception) {
                e.printStackTrace()
            }

            JobManager.finishJob(
                id, mapOf(
                    "numItems" to numItems
                )
            )
        }

        return id
    }

    fun startPlayOrAppendUrlStreamingItemsJob(
        playlistItemId: Int?,
        itemList: List<Map<String, Any?>>?,
        append: Boolean,
        info: Map<String, Any?>? = null
    ): Int {
        val id = JobManager.nextId()
        GlobalScope.launch(Dispatchers.IO) {
            var numItems = 0
            try {
                var targetIndex: Int? = null
                val list = arrayListOf<AudioPlaylistItem>()

                // When no list is given, playlistItemId is used as a StorageManager position. The
                // single stored entry at that position becomes the list, and targetItemId becomes
                // 0 so that entry is the one played. If nothing is stored there, items stays null
                // and nothing is queued.
                var targetItemId: Int? = playlistItemId
                var items: List<Map<String, Any?>>? = itemList
                if (items == null && playlistItemId != null) {
                    StorageManager.getStorageAt(playlistItemId)?.let {
                        val storage = it
                        items = mutableListOf(storage)
                        targetItemId = 0
                    }
                }

                items?.let { entries ->
                    for ((i, e) in entries.withIndex()) {
                        try {
                            val audioItem = AudioPlaylistItem.fromFileInfo(
                                UrlStreamingFile.createAudioItemInfo(e)
                            )
                            audioItem.fileInfo = UrlStreamingFile.createFileInfo(e)
                            targetItemId?.let {
                                if (it == i) {
                                    targetIndex = list.size
                                }
                            }
                            list.add(audioItem)
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                }

                if (list.size > 0 && targetItemId == null) {
                    targetIndex = null
                }
                playAudioItems(append, info, list, targetIndex)
                numItems = list.size
            } catch (e: Exception) {
                e.printStackTrace()
            }

            JobManager.finishJob(
                id, mapOf(
                    "numItems" to numItems
                )
            )
        }

        return id
    }

    fun startPlayOrAppendDirectoryItemsJob(
        itemList: List<Map<String, Any?>>,
        recursive: Boolean,
        playThrough: Boolean,
        targetName: String?,
        targetFileName: String?,
        append: Boolean,
        info: Map<String, Any?>? = null
    ): Int {
        val id = JobManager.nextId()
        GlobalScope.launch(Dispatchers.IO) {
            var numItems = 0
            try {
                var targetIndex: Int? = null
                val list = arrayListOf<AudioPlaylistItem>()
                // Entries are collected one after another, so the order of itemList is the play
                // order. An entry whose collection throws is skipped by the catch below.
                itemList.forEach { fileInfo ->
                    try {
                        // collectAudioItems calls its callback before it returns, so the latch is
                        // already at zero when await runs.
                        val latch = CountDownLatch(1)
                        collectAudioItems(id, fileInfo, recursive, playThrough) { currentItemList ->
                            if (currentItemList.isNotEmpty()) {
                                // targetIndex marks the first item of the entry whose name equals
                                // targetName. Example: entry A gives 3 items and entry B gives 2;
                                // with targetName B, targetIndex is 3. An entry that yields no
                                // items cannot become the target.
                                if ((fileInfo[InfoKey.Name.value] as String?) == targetName) {
                                    targetIndex = list.size
                                }
                                list.addAll(currentItemList)
                            }
                            latch.countDown()
                        }
                        latch.await()
                    } catch (e: Exception) {
                        // an entry that cannot be collected is skipped
                    }
                }

                if (list.size > 0 && targetName == null) {
                    targetIndex = null
                }
                // A matching file name overrides the folder target. The loop does not stop early,
                // so the last item with that name wins, and if none matches the folder target is
                // kept.
                if (targetFileName != null) {
                    list.forEachIndexed { index, item ->
                        if ((item.fileInfo?.get(InfoKey.Name.value) as String?) == targetFileName) {
                            targetIndex = index
                        }
                    }
                }

                // Here numItems is set before playback, unlike in the other two jobs.
                numItems = list.size
                playAudioItems(append, info, list, targetIndex)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            JobManager.finishJob(
                id, mapOf(
                    "numItems" to numItems
                )
            )
        }

        return id
    }

    /**
     * Returns true when the request was handled and false when an exception was caught, such as a
     * playlist type without a usable playlistId. Any type other than null, nowPlayingList or
     * playlist does nothing and still returns true.
     */
    fun playAudioItems(
        append: Boolean, playerInfo: Map<String, Any?>?, itemList: List<AudioPlaylistItem>,
        targetIndex: Int?
    ): Boolean {
        var ret = false
        try {
            val type =
                ValueConverter.toStringOrNull(playerInfo?.get("type"))
            if (type == null || type == "nowPlayingList") {
                // Appending leaves the current queue and playing position alone. Replacing clears
                // the queue first and then picks where to start.
                if (append) {
                    AudioPlayer.playlist.addItems(itemList)
                } else {
                    AudioPlayer.playlist.clear()
                    AudioPlayer.playlist.addItems(itemList)

                    val index: Int?
                    if (targetIndex != null) {
                        index = targetIndex
                    } else {
                        if (itemList.isNotEmpty()) {
                            // With shuffle on, the start is random over the whole list: for 5
                            // items nextInt(5) gives 0 to 4. With shuffle off, it is the first
                            // item. An empty list gives no index, so playIndex is skipped.
                            index = if (AudioPlayer.settings.shuffleType != AudioSyncUtil.ShuffleMode.Off) {
                                Random().nextInt(itemList.size)
                            } else {
                                0
                            }
                        } else {
                            index = null
                        }
                    }

                    if (index != null) {
                        AudioPlayer.playIndex(index, false)
                    }

                    // Called after every replacement, whether or not an index was played.
                    AudioPlayer.pause(false)
                }
            } else if (type == "playlist") {
                val playlistId = ValueConverter.toInt(playerInfo?.get("playlistId"))
                    ?: throw Exception()
                // Only appending is done for a saved playlist; with append false the call changes
                // nothing and still returns true.
                if (append) {
                    PlaylistRepository.appendItems(playlistId, itemList)
                }
            }

            ret = true
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return ret
    }

    /**
     * Directories cannot be sorted by Size, so that target falls back to Name for them while files
     * keep Size. Both input lists are sorted in place by Collections.sort, and the result puts
     * every directory before every file.
     */
    fun sortAndMergeFiles(
        directoryList: List<Map<String, Any?>>,
        fileList: List<Map<String, Any?>>,
        sortingTarget: FileUtil.SortTarget,
        sortingOrder: FileUtil.SortOrder
    ): List<Map<String, Any?>> {
        val sortTarget = if (sortingTarget == FileUtil.SortTarget.Size) {
            FileUtil.SortTarget.Name
        } else {
            sortingTarget
        }
        Collections.sort(directoryList, StorageManager.createComparator(sortTarget, sortingOrder))
        Collections.sort(fileList, StorageManager.createComparator(sortingTarget, sortingOrder))

        var finalList = arrayListOf<Map<String, Any?>>()
        finalList.addAll(directoryList)
        finalList.addAll(fileList)
        return finalList
    }

    fun collectAudioItems(
        jobId: Int,
        fileInfo: Map<String, Any?>,
        recursive: Boolean,
        playThrough: Boolean,
        callback: (List<AudioPlaylistItem>) -> Unit
    ) {
        val list = arrayListOf<AudioPlaylistItem>()
        try {
            // Read on each call, so a change to the hidden-files setting applies to the next
            // collection.
            val showHiddenFiles =
                ValueConverter.toBoolean(SettingsManager.getValue("basic", "showHiddenFiles"))
                    ?: false

            // The filter is used only for a single file entry. Files found inside a directory come
            // from listFilesBlocking, which applies its own flags.
            val filter =
                MediaFileFilter(
                    false,
                    true,
                    false,
                    false,
                    showHiddenFiles
                )
            // An entry that createFileFromInfo cannot turn into a file yields an empty list. A
            // directory yields items only when recursive is true.
            createFileFromInfo(fileInfo)?.let { parent ->
                if (parent.isDirectory) {
                    if (recursive) {
                        // Progress is reported once per directory entered, with its name, under
                        // the same job id. The listing that follows asks for directories and audio
                        // only, with all-types off, and a failed listing (null) counts as empty.
                        JobManager.reportProgress(
                            jobId, null, mapOf(
                                "name" to parent.name
                            )
                        )

                        (listFilesBlocking(parent, true, true, false, false, false) ?: arrayListOf()).forEach {
                            val resultCallback: (List<AudioPlaylistItem>) -> Unit = { result ->
                                list.addAll(result)
                            }
                            // With playThrough false, files directly inside this folder are still
                            // added, because the file branch does not check recursive, but
                            // subfolders yield nothing. With playThrough true, the whole tree is
                            // walked depth first in listing order.
                            val latch = CountDownLatch(1)
                            // nested folders are collected with playThrough as their recursion flag
                            collectAudioItems(
                                jobId, it, playThrough, playThrough, callback = {
                                    resultCallback.invoke(it)
                                    latch.countDown()
                                })
                            latch.await()
                        }
                    }
                } else {
                    // A file passed in directly is also checked, so it is dropped if the filter
                    // rejects its name.
                    if (filter.shouldInclude(parent.name, false)) {
                        val item = AudioPlaylistItem.fromFileInfo(fileInfo)
                        list.add(item)
                    }
                }
            }
        } catch (e: Exception) {
        }
        // The empty catch swallows errors. The callback is still called on the calling thread with
        // whatever was gathered before the error.
        return callback.invoke(list)
    }

    /**
     * Blocks while the name is looked up first through findChild and then through createDirectory.
     * Errors from either call are ignored, and null means neither call found anything.
     */
    fun findFileByName(file: AudioFile, name: String): Map<String, Any?>? {
        // result is set inside the callbacks. The await after each call ensures the read below
        // sees that write, even if the callback ran on another thread.
        var result: Map<String, Any?>? = null
        val latch = CountDownLatch(1)
        file.findChild(name) { fi, err ->
            result = fi
            latch.countDown()
        }
        latch.await()
        return result ?: run {
            val latch = CountDownLatch(1)
            file.createDirectory(name) { fi, err ->
                result = fi
                latch.countDown()
            }
            latch.await()
            result
        }
    }

    /**
     * Arguments left null are filled from the basic settings, and a missing or unknown sorting
     * value becomes Name and Ascending. Example: a stored sorting target "size" gives
     * SortTarget.Size, while an unrecognised stored string gives Name.
     */
    fun listFiles(
        file: AudioFile,
        showDirectories: Boolean,
        showAudio: Boolean,
        showPlaylists: Boolean,
        showOtherTypes: Boolean,
        showAllTypesOfFiles: Boolean? = null,
        showHiddenFiles: Boolean? = null,
        sortingTarget: FileUtil.SortTarget? = null,
        sortingOrder: FileUtil.SortOrder? = null,
        result: (fileList: List<Map<String, Any?>>, err: String) -> Unit
    ) {
        val showAllTypesOfFiles = showAllTypesOfFiles
            ?: (ValueConverter.toBoolean(SettingsManager.getValue("basic", "showAllTypesOfFiles"))
                ?: false)
        val showHiddenFiles = showHiddenFiles
            ?: (ValueConverter.toBoolean(SettingsManager.getValue("basic", "showHiddenFiles"))
                ?: false)
        val sortingTarget = sortingTarget ?: (FileUtil.SortTarget.fromValue(
            ValueConverter.toStringOrNull(
                SettingsManager.getValue(
                    "basic",
                    "explorerSortingTargetFolders"
                )
            ) ?: ""
        ) ?: FileUtil.SortTarget.Name)
        val sortingOrder = sortingOrder ?: (FileUtil.SortOrder.fromValue(
            ValueConverter.toStringOrNull(
                SettingsManager.getValue(
                    "basic",
                    "explorerSortingOrderFolders"
                )
            ) ?: ""
        ) ?: FileUtil.SortOrder.Ascending)

        // queryFiles takes showAllTypesOfFiles and showHiddenFiles before showOtherTypes, unlike
        // this method's own parameter order, so any change here must follow its signature. The
        // callback is passed through unchanged.
        file.queryFiles(
            showDirectories,
            showAudio,
            showPlaylists,
            showAllTypesOfFiles,
            showHiddenFiles,
            showOtherTypes,
            sortingTarget,
            sortingOrder,
            result
        )
    }

    /**
     * Performs the same listing as listFiles but waits for the callback. It returns null for any
     * result other than ErrorMessages.success, so a successful listing with no entries gives an
     * empty list, not null. Callers here run it from the IO jobs.
     */
    fun listFilesBlocking(
        file: AudioFile,
        showDirectories: Boolean,
        showAudio: Boolean,
        showPlaylists: Boolean,
        showOtherTypes: Boolean,
        showAllTypesOfFiles: Boolean? = null,
        showHiddenFiles: Boolean? = null,
        sortingTarget: FileUtil.SortTarget? = null,
        sortingOrder: FileUtil.SortOrder? = null
    ): List<Map<String, Any?>>? {
        var result: List<Map<String, Any?>>? = null
        val latch = CountDownLatch(1)

        listFiles(
            file,
            showDirectories,
            showAudio,
            showPlaylists,
            showOtherTypes,
            showAllTypesOfFiles,
            showHiddenFiles,
            sortingTarget,
            sortingOrder
        ) { list, error ->
            if (error == ErrorMessages.success) {
                result = list
            }
            latch.countDown()
        }

        latch.await()
        return result
    }

    fun getLastPathSegment(path: String): String {
        // Prepending "/" lets a bare name match too. The greedy .* reaches the last separator that
        // is followed by at least one character that is neither a separator nor "?", and
        // everything after that segment, a query included, is dropped. So "a/b/c.mp3" gives
        // "c.mp3", "x/y.mp3?t=1" gives "y.mp3", and "a/b/" gives "b". A string with no such
        // segment comes back unchanged, with the added slash.
        val regex = Regex(".*[\\\\/]([^\\\\/?]+).*")
        return "/${path}".replace(regex, "$1")
    }

    /**
     * The dot must come after the first character of the last segment. So "song.mp3" gives "mp3",
     * ".hidden" gives "", and a dot only in a folder name, as in "a.b/c", gives "".
     */
    fun getExtension(path: String): String {
        var ret = ""
        val name = getLastPathSegment(path)
        val pos: Int = name.lastIndexOf(".")
        if (pos > 0) {
            ret = name.substring(pos + 1)
        }
        return ret
    }

    /**
     * Removes the extension and its dot from the end of the whole path, so "dir/song.mp3" loses
     * four characters and becomes "dir/song". A path with no extension is returned as is.
     */
    fun removeExtension(path: String): String {
        var ret = path
        if (ret.isNotEmpty() && getExtension(ret).isNotEmpty()) {
            ret = ret.substring(0, ret.length - getExtension(ret).length - 1)
        }
        return ret
    }

    /**
     * Keeps the trailing separator: "a/b/c.mp3" gives "a/b/", and "a/b/" gives "a/". A path
     * without a separator does not match, so replace returns it unchanged, and that case is turned
     * into "".
     */
    fun getParentPath(path: String): String {
        val regex = Regex("(.*[\\\\/])([^\\\\/?]+).*")
        return path.replace(regex, "$1").let { if (path == it) "" else it }
    }

    /**
     * Returns ErrorMessages.alreadyExists without copying if the destination already has a child
     * with this name. Otherwise it returns the result of the file's own copyTo when that result is
     * success or null. For any other result, the bytes are streamed from openInputStream into
     * createFile, and the returned value is the error string createFile reported. Exceptions while
     * reading or writing are not caught here.
     */
    fun copyFile(
        file: AudioFile,
        destBaseFile: AudioFile,
        progressCallback: ((Long, Long) -> Unit)?
    ): String? {
        var result: String? = null
        var exists = false
        val latch0 = CountDownLatch(1)
        destBaseFile.hasChild(file.name) { success, error ->
            exists = success
            latch0.countDown()
        }
        latch0.await()
        if (exists) {
            return ErrorMessages.alreadyExists
        }
        val latch1 = CountDownLatch(1)
        file.copyTo(destBaseFile) {
            result = it
            latch1.countDown()
        }
        latch1.await()
        val res = result
        if (res != null && res != ErrorMessages.success) {
            // the direct copy failed, so the data is streamed over by hand
            var inputStream: InputStream? = null
            var inputStreamSize = 0L
            val latch2 = CountDownLatch(1)
            file.openInputStream { stream, size, error ->
                inputStream = stream
                inputStreamSize = size
                result = error
                latch2.countDown()
            }
            latch2.await()
            if (inputStream == null) {
                return result ?: ErrorMessages.unknownError
            }
            var outputStream: OutputStream? = null
            val latch3 = CountDownLatch(1)
            destBaseFile.createFile(file.name) { _, stream, error ->
                outputStream = stream
                result = error
                latch3.countDown()
            }
            latch3.await()
            if (outputStream == null) {
                // The input is closed here because the use block below, which would close it, is
                // never reached on this path.
                inputStream?.close()
                return result ?: ErrorMessages.unknownError
            }
            // use closes both streams even when a read or write throws.
            inputStream?.use { input ->
                outputStream?.use { output ->
                    val byteArray = ByteArray(8 * 1024)
                    var bytesCopied = 0L
                    var bytes = input.read(byteArray)
                    var trigger = 0L
                    // Progress is reported at 0, then at the first chunk that reaches each 256 KiB
                    // mark, and once more at the end. Example: a 600 KiB file read in full 8 KiB
                    // chunks reports 0, 8192, 262144, 524288 and 614400 bytes, each with the total
                    // size.
                    progressCallback?.invoke(0L, inputStreamSize)
                    while (bytes >= 0) {
                        output.write(byteArray, 0, bytes)
                        bytesCopied += bytes
                        if (bytesCopied >= trigger) {
                            progressCallback?.invoke(bytesCopied, inputStreamSize)
                            trigger += 256 * 1024
                        }
                        bytes = input.read(byteArray)
                    }
                    progressCallback?.invoke(bytesCopied, inputStreamSize)
                }
            }
        }

        return result
    }

    /**
     * Uses the same existence check as copyFile, then the file's own moveFileTo. If that fails, a
     * directory gives notSupported. A single file is deleted only after the copy succeeded, so a
     * failed copy leaves the source in place. A null result from moveFileTo is returned as null.
     */
    fun moveFile(
        file: AudioFile,
        destBaseFile: AudioFile,
        progressCallback: ((Long, Long) -> Unit)?
    ): String? {
        var result: String? = null
        var exists = false
        val latch0 = CountDownLatch(1)
        destBaseFile.hasChild(file.name) { success, error ->
            exists = success
            latch0.countDown()
        }
        latch0.await()
        if (exists) {
            return ErrorMessages.alreadyExists
        }
        val latch1 = CountDownLatch(1)
        file.moveFileTo(destBaseFile) {
            result = it
            latch1.countDown()
        }
        latch1.await()
        val res = result
        if (res != null && res != ErrorMessages.success) {
            if (file.isDirectory) {
                return ErrorMessages.notSupported
            }
            // fall back to copying and then deleting the source
            result = copyFile(file, destBaseFile, progressCallback)
            if (result != null && result != ErrorMessages.success) {
                return result
            }
            result = deleteFile(file)
            return result
        }
        return result
    }

    /**
     * Blocks until deleteFile reports, and returns its error string unchanged.
     */
    fun deleteFile(file: AudioFile): String? {
        var result: String? = null
        val latch = CountDownLatch(1)
        file.deleteFile { error ->
            result = error
            latch.countDown()
        }
        latch.await()
        return result
    }

    /**
     * IsDirectory is always false and IsPlaylist is judged from the name. A null name or parent
     * becomes an empty string rather than a missing key, so every key is present.
     */
    fun createLocalFileInfo(
        name: String?,
        path: String,
        parentName: String?,
        parentPath: String?
    ): Map<String, Any?> {
        return mapOf(
            InfoKey.Source.value to FileUtil.SourceType.Local.value,
            InfoKey.IsDirectory.value to false,
            InfoKey.IsPlaylist.value to MediaFileFilter.isPlaylistName(name ?: ""),
            InfoKey.Name.value to (name ?: ""),
            InfoKey.Path.value to path,
            InfoKey.ParentName.value to (parentName ?: ""),
            InfoKey.ParentPath.value to (parentPath ?: "")
        )
    }

    /**
     * Has the same shape as createLocalFileInfo, but the path and parent path are URI strings; a
     * null parent URI gives "".
     */
    fun createMediaStoreFileInfo(
        name: String?,
        uri: Uri,
        parentName: String?,
        parentUri: Uri?
    ): Map<String, Any?> {
        return mapOf(
            InfoKey.Source.value to FileUtil.SourceType.MediaStore.value,
            InfoKey.IsDirectory.value to false,
            InfoKey.IsPlaylist.value to MediaFileFilter.isPlaylistName(name ?: ""),
            InfoKey.Name.value to (name ?: ""),
            InfoKey.Path.value to uri.toString(),
            InfoKey.ParentName.value to (parentName ?: ""),
            InfoKey.ParentPath.value to (parentUri?.toString() ?: "")
        )
    }

}
