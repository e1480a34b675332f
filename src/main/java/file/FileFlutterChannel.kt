/*
 * Connects the Dart side of the app to the file, playlist, favorite and tag cache services through
 * one method channel and one event channel. register installs the method handler and the stream
 * handler, then attaches listeners that turn tag cache changes and cloud sign-in steps into typed
 * event maps sent through sendEvent. The method handler reads its arguments from a map, builds a
 * small task per method and runs it on the IO dispatcher through background; the nested task
 * classes post their replies to mainHandler. The play-or-append job methods answer at once with a
 * job id from JobManager, and then report progress and completion through JobManager instead of
 * through the result. eventSink is the state shared between the stream handler and every event
 * sender.
 */
package file

import android.os.Handler
import android.os.Looper
import app.dropbox.storage.NetworkStorage
import cloud.CloudStorageSupport
import app.errors.ErrorMessages
import app.errors.JobManager
import app.errors.ValueConverter
import favorite.FavoriteManager
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.EventChannel.EventSink
import io.flutter.plugin.common.EventChannel.StreamHandler
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import playlist.PlaylistRepository
import me.tortalor.capricciolib.audio.AudioPlaylistItem
import tagcache.TagCacheManager

/**
 * Nested task classes get a reference to this instance and use it only to reach mainHandler.
 */
class FileFlutterChannel {
    /** Every reply and event is posted here, so it reaches Dart on the main thread. */
    val mainHandler: Handler = Handler(Looper.getMainLooper())

    /** Null until Dart listens on the event channel; events sent meanwhile are dropped. */
    private var eventSink: EventSink? = null

    /**
     * Only one sink is held: a later onListen replaces the earlier sink, and cancelling clears it
     * for everyone.
     */
    private val streamHandler = object : StreamHandler {
        override fun onListen(arguments: Any?, events: EventSink) {
            eventSink = events
        }

        override fun onCancel(arguments: Any?) {
            eventSink = null
        }
    }

    /**
     * The sink is read when the posted block runs, not when the event is sent, so an event queued
     * just before a cancel is dropped instead of delivered.
     */
    private fun sendEvent(event: Map<String, Any?>) {
        mainHandler.post { eventSink?.success(event) }
    }

    /**
     * Each change is forwarded with source, identifier, path and fileId, so Dart can find which
     * file's tags changed.
     */
    private val tagCacheCallback = TagCacheManager.TagCacheChangeCallback { source, sourceIdentifier, path, fileId ->
        sendEvent(mapOf("type" to "tagCacheChanged", "source" to source, "identifier" to sourceIdentifier,
            "path" to path, "fileId" to fileId))
    }

    /**
     * Sign-in steps for network storage become "authPage" and "authFinished" events; the source is
     * sent as its value, not as the enum.
     */
    private val storageListener = object : NetworkStorage.StorageListener {
        override fun onAuthPage(source: FileUtil.SourceType, pageUrl: String, redirectUrl: String, useInAppBrowser: Boolean) {
            sendEvent(mapOf("type" to "authPage", "source" to source.value, "pageUrl" to pageUrl,
                "redirectUrl" to redirectUrl, "useInAppBrowser" to useInAppBrowser))
        }

        override fun onAuthFinished(source: FileUtil.SourceType, success: Boolean, errorMessage: String?) {
            sendEvent(mapOf("type" to "authFinished", "source" to source.value, "success" to success,
                "error" to errorMessage))
        }
    }

    /**
     * Method channel "me.tortalor.capriccio/file" and event channel "me.tortalor.capriccio/file/event"
     * (tag cache changes and cloud sign-in pages/results, each a map with "type").
     */
    fun register(messenger: BinaryMessenger) {
        MethodChannel(messenger, "me.tortalor.capriccio/file").setMethodCallHandler(methodHandler)
        EventChannel(messenger, "me.tortalor.capriccio/file/event").setStreamHandler(streamHandler)
        // Listeners are attached right after the channels are set up, so they can fire before Dart
        // listens; such events are dropped because eventSink is still null.
        TagCacheManager.addCallback(tagCacheCallback)
        StorageManager.attachCallbackToAll(storageListener)
    }

    /** Runs blocking work off the main thread; an exception is answered as an error. */
    private fun background(result: MethodChannel.Result, work: suspend () -> Unit) {
        // GlobalScope is not tied to this object, so started work keeps running and replying even
        // if the channel is no longer used.
        GlobalScope.launch(Dispatchers.IO) {
            try {
                work()
            } catch (e: Exception) {
                e.printStackTrace()
                // Only the failure path replies here; when work succeeds, the work itself must
                // reply.
                mainHandler.post { result.error("EXCEPTION", e.message, null) }
            }
        }
    }

    @Suppress("UNCHECKED_CAST")
    private val methodHandler = MethodCallHandler { call, result ->
        try {
            // Null arguments become an empty map, so the helpers below see missing keys instead of
            // failing on the map itself; a non-map argument throws and is answered by the outer
            // catch.
            val args = (call.arguments as Map<String, Any?>?) ?: HashMap()
            // A missing key casts null to a non-null Map and throws, and an unusable map gives
            // null and the "invalid file" exception; both reach the outer catch as an error reply.
            fun file(key: String = "file"): AudioFile =
                FileUtil.createFileFromInfo(args[key] as Map<String, Any?>) ?: throw Exception("invalid file")
            // Flags fall back to the given default when absent or not convertible, e.g. a missing
            // "showAudio" counts as true.
            fun bool(key: String, default: Boolean): Boolean = ValueConverter.toBoolean(args[key]) ?: default
            // Required integers fail with the key in the message, e.g. "missing playlistId".
            fun int(key: String): Int = ValueConverter.toInt(args[key]) ?: throw Exception("missing $key")
            fun str(key: String): String? = ValueConverter.toStringOrNull(args[key])
            // Unchecked cast: a list whose elements are not maps only fails later, where an
            // element is used.
            fun list(key: String): List<Map<String, Any?>>? = args[key] as List<Map<String, Any?>>?
            val isAppend = bool("isAppend", false)
            val appendTarget = args["appendTarget"] as Map<String, Any?>?

            when (call.method) {
                "getDirectoryList" -> GetDirectoryList(
                    file(), bool("showDirectories", true), bool("showAudio", true), bool("clearCache", false),
                    bool("showPlaylists", true), bool("showOtherTypes", false),
                    ValueConverter.toBoolean(args["showAllTypesOfFiles"]),
                    ValueConverter.toBoolean(args["showHiddenFiles"]), this, result
                ).let { background(result) { it.run() } }
                "createDirectory" -> CreateDirectory(file(), str("name") ?: throw Exception("missing name"), this, result)
                    .let { background(result) { it.run() } }
                "testNetworkStorageConfig" -> TestNetworkStorageConfig(args["config"] as Map<String, Any>? ?: args as Map<String, Any>, this, result)
                    .let { background(result) { it.run() } }
                "createPlaylist" -> CreatePlaylist(str("name") ?: throw Exception("missing name"), this, result)
                    .let { background(result) { it.run() } }
                "appendFavorite" -> AppendFavorite(str("source"), str("identifier"), str("path"), str("fileId"), str("name"), this, result)
                    .let { background(result) { it.run() } }
                "deleteFavorite" -> DeleteFavorite(ValueConverter.toInt(args["favoriteId"]), str("source"), str("identifier"), str("path"), str("fileId"), this, result)
                    .let { background(result) { it.run() } }
                "deletePlaylist" -> DeletePlaylist(int("playlistId"), this, result)
                    .let { background(result) { it.run() } }
                "deletePlaylistItems" -> DeletePlaylistItems(ArrayList((args["playlistItemIds"] as List<Any?>).map { ValueConverter.toInt(it) }), this, result)
                    .let { background(result) { it.run() } }
                "startPlayOrAppendPlaylistsJob" -> {
                    // The id is taken and returned before the job starts, so Dart can match later
                    // progress and finish reports to it; the job never touches result.
                    val jobId = JobManager.nextId()
                    val job = StartPlayOrAppendPlaylistsJob(list("list") ?: throw Exception("missing list"),
                        ValueConverter.toInt(args["playlistId"]), this, isAppend, appendTarget ?: HashMap(), jobId)
                    result.success(jobId)
                    background(result) { job.run() }
                }
                "getPlaylistItemList" -> GetPlaylistItemListTask(int("playlistId"), this, result)
                    .let { background(result) { it() } }
                "getTagCacheArtwork" -> GetTagCacheArtworkTask(ValueConverter.toInt(args["tagCacheId"]), this, result)
                    .let { background(result) { it() } }
                "renamePlaylist" -> {
                    // Both arguments are checked on the calling thread, so a missing one is
                    // answered by the outer catch before any background work starts.
                    val playlistId = int("playlistId")
                    val name = str("name") ?: throw Exception("missing name")
                    background(result) { renamePlaylist(playlistId, name, this, result) }
                }
                "movePlaylist" -> MovePlaylistTask(int("from"), int("to"), this, result)
                    .let { background(result) { it() } }
                "movePlaylistItem" -> MovePlaylistItemTask(int("playlistId"), int("from"), int("to"), this, result)
                    .let { background(result) { it() } }
                "getTagCache" -> GetTagCacheTask(str("source") ?: "", str("identifier") ?: "", str("path") ?: "", str("fileId") ?: "", this, result)
                    .let { background(result) { it() } }
                "renameFile" -> RenameTask(file(), str("newName") ?: throw Exception("missing newName"), this, result)
                    .let { background(result) { it() } }
                "moveFavorite" -> MoveFavoriteTask(int("fromId"), int("toId"), this, result)
                    .let { background(result) { it() } }
                "hasFavorite" -> HasFavoriteTask(str("source") ?: "", str("identifier") ?: "", str("path") ?: "", str("fileId") ?: "", this, result)
                    .let { background(result) { it() } }
                "getFilePlaylistItemList" -> GetFilePlaylistItemListTask(bool("clearCache", false), file(), this, result)
                    .let { background(result) { it() } }
                "startPlayOrAppendNowPlayingListItemsJob" -> {
                    // The list is checked before an id is taken, so a call without a list uses up
                    // no job id.
                    val items = list("list") ?: throw Exception("missing list")
                    val jobId = JobManager.nextId()
                    result.success(jobId)
                    background(result) {
                        // args is captured by the block and read on the IO thread when the job
                        // runs.
                        startPlayOrAppendNowPlayingListItemsJob(items, ValueConverter.toLong(args["nowPlayingItemId"]), isAppend, appendTarget ?: HashMap(), jobId)
                    }
                }
                "startPlayOrAppendFilePlaylistItemsJob" -> {
                    val items = list("list") ?: throw Exception("missing list")
                    val jobId = JobManager.nextId()
                    result.success(jobId)
                    background(result) {
                        // trackNumber is read inside the background block, not before the reply.
                        startPlayOrAppendFilePlaylistItemsJob(items, str("trackNumber"), isAppend, appendTarget ?: HashMap(), jobId)
                    }
                }
                "startPlayOrAppendPlaylistItemsJob" -> result.success(FileUtil.startPlayOrAppendPlaylistItemsJob(
                    list("list"), ValueConverter.toInt(args["playlistId"]), ValueConverter.toInt(args["playlistItemId"]), isAppend, appendTarget))
                "startPlayOrAppendUrlStreamingItemsJob" -> result.success(FileUtil.startPlayOrAppendUrlStreamingItemsJob(
                    ValueConverter.toInt(args["playlistItemId"]), list("list"), isAppend, appendTarget))
                "startPlayOrAppendDirectoryItemsJob" -> result.success(FileUtil.startPlayOrAppendDirectoryItemsJob(
                    list("list") ?: throw Exception("missing list"), bool("recursive", false), bool("playThrough", false),
                    str("targetName"), str("targetFileName"), isAppend, appendTarget))
                else -> result.notImplemented()
            }
        } catch (e: Exception) {
            // Bad arguments are answered here; work already started replies on its own.
            e.printStackTrace()
            // Bad arguments and immediate failures are answered here as "EXCEPTION" with the
            // exception's message.
            result.error("EXCEPTION", e.message, null)
        }
    }

    /**
     * The last two flags stay nullable and are passed on as null when Dart omits them, unlike the
     * other flags, which get defaults.
     */
    class GetDirectoryList (private val directory: AudioFile,
                            private val showDirectories: Boolean,
                            private val showAudio: Boolean,
                            private val clearCache: Boolean,
                            private val showPlaylists: Boolean,
                            private val showOtherTypes: Boolean,
                            private val showAllTypesOfFiles: Boolean?,
                            private val showHiddenFiles: Boolean?,
                            private val parent: FileFlutterChannel,
                            private val result: MethodChannel.Result){
        suspend fun run(){
            // Refreshing the cloud cache for the directory's file type first makes the listing
            // below reflect the remote state.
            if(clearCache) {
                CloudStorageSupport.refresh(directory.fileType)
            }

            // The listing arrives in a callback; the reply is always success with "list" and
            // "error" keys, so Dart must check "error" itself.
            FileUtil.listFiles(
                directory, showDirectories, showAudio,
                showPlaylists, showOtherTypes, showAllTypesOfFiles, showHiddenFiles
            ){fileArr, err -> parent.mainHandler.post {
                result.success(mutableMapOf("list" to fileArr, "error" to err))
            }}
        }
    }

    class CreateDirectory (private val directory: AudioFile,
                           private val newDirectory: String,
                           private val parent: FileFlutterChannel,
                           private val result: MethodChannel.Result){
        suspend fun run(){
            // The created entry is ignored; the reply carries only the error value, which Dart
            // must check.
            directory.createDirectory(newDirectory){_, err -> parent.mainHandler.post {
                result.success(mapOf("error" to err))
            }}
        }
    }

    /**
     * data is the "config" map if given, otherwise the whole argument map.
     */
    class TestNetworkStorageConfig (private val data: Map<String, Any>,
                                    private val parent: FileFlutterChannel,
                                    private val result: MethodChannel.Result){
        suspend fun run(){
            try {
                // A config that yields no handler throws an exception with no message, which the
                // catch replaces with the generic error text.
                val handler = StorageManager.createHandler(data)
                    ?: throw Exception()
                // Listing the root is the test: its error value, possibly null, is sent back as
                // the result.
                handler.listRootFiles { err -> parent.mainHandler.post { result.success(mapOf("error" to err)) } }
            } catch (e: Exception) {
                e.printStackTrace()
                // Failures are answered as success with an "error" text, never as a channel error,
                // so Dart reads one reply shape.
                parent.mainHandler.post { result.success(mapOf("error" to (
                        e.message ?:
                        ErrorMessages.genericError()
                ))) }
            }
        }
    }

    class CreatePlaylist (private val playlistName: String,
                          private val parent: FileFlutterChannel,
                          private val result: MethodChannel.Result){
        suspend fun run(){
            // The new playlist's id, as returned by the repository, is the reply.
            val playlistId = PlaylistRepository.createPlaylist(playlistName)
            parent.mainHandler.post { result.success(playlistId) }
        }
    }

    class AppendFavorite (private val source: String?,
                          private val sourceIdentifier: String?,
                          private val path: String?,
                          private val fileId: String?,
                          private val name: String?,
                          private val parent: FileFlutterChannel,
                          private val result: MethodChannel.Result){
        /**
         * A failed append is answered with a null id instead of an error, so Dart must treat null
         * as failure.
         */
        suspend fun run(){
            try {
                val favId = FavoriteManager.appendFavorite(
                    source,
                    sourceIdentifier,
                    path,
                    fileId,
                    name
                )

                parent.mainHandler.post { result.success(favId) }
            } catch(e: Exception){
                e.printStackTrace()
                parent.mainHandler.post { result.success(null) }
            }
        }
    }

    class DeleteFavorite (private val favoriteId: Int?,
                          private val source: String?,
                          private val sourceIdentifier: String?,
                          private val path: String?,
                          private val fileId: String?,
                          private val parent: FileFlutterChannel,
                          private val result: MethodChannel.Result){
        suspend fun run(){
            try {
                // An id takes priority. Without one, a source is required, and a missing source throws
                // into the catch below.
                if (favoriteId != null)
                    // When a favoriteId is given, the other keys are ignored.
                    FavoriteManager.deleteFavoriteById(favoriteId)
                else FavoriteManager.deleteFavoriteByKey(
                    source ?: throw Exception(), sourceIdentifier, path, fileId
                )

                // Both success and failure reply null, so Dart cannot tell whether anything was
                // deleted.
                parent.mainHandler.post { result.success(null) }
            } catch(e: Exception){
                e.printStackTrace()
                parent.mainHandler.post { result.success(null) }
            }
        }
    }

    class DeletePlaylist (private val playlistId: Int,
                          private val parent: FileFlutterChannel,
                          private val result: MethodChannel.Result){
        suspend fun run(){
            // A failed deletion is not caught here; it reaches background, which answers with an
            // error.
            PlaylistRepository.deletePlaylist(playlistId)
            parent.mainHandler.post { result.success(null) }
        }
    }

    /**
     * Entries are null where Dart sent an id that could not be converted to an integer.
     */
    class DeletePlaylistItems (private val playlistItemIds: ArrayList<Int?>,
                               private val parent: FileFlutterChannel,
                               private val result: MethodChannel.Result){
        suspend fun run(){
            try {
                PlaylistRepository.deletePlaylistItems(playlistItemIds)
            } catch (e: Exception){
                // A failed deletion is answered as an error, as the other calls' failures are.
                parent.mainHandler.post { result.error("EXCEPTION", e.message, null) }
                return
            }
            parent.mainHandler.post { result.success(null) }
        }
    }

    class StartPlayOrAppendPlaylistsJob (private val playlists: List<Map<String, Any?>>,
                                        private val playlistId: Int?,
                                        private val parent: FileFlutterChannel,
                                        private val append: Boolean,
                                        private val appendTarget: Map<String, Any?>,
                                        private val jobId: Int){
        suspend fun run(){
            // Items of all listed playlists are joined, in the given order, into one queue.
            val playlistItems = mutableListOf<AudioPlaylistItem>()
            // Index in the joined list at which playback should start; null lets playAudioItems
            // choose.
            var playlistItemIdx: Int? = null
            var numItems: Int
            try {
                // A playlist that lacks an id or fails to load is skipped; the rest still go into
                // the queue.
                playlists.forEachIndexed { index, playlistInfo ->
                    try {
                        val playlist = ValueConverter.toInt(playlistInfo["playlistId"])
                        if(playlist == null) return@forEachIndexed
                        val name = playlistInfo["name"] as String?
                        JobManager.reportProgress(
                            jobId, index.toDouble() / playlists.size, mapOf("name" to name)
                        )

                        if(playlistId != null && playlist == playlistId)
                            // The current size is the offset of the target playlist's first item,
                            // e.g. after a first playlist of 4 items the index is 4. If the target
                            // is not in the list, the index stays null.
                            playlistItemIdx = playlistItems.size
                        PlaylistRepository.getPlaylistItems(playlist).forEach {item ->
                            ((item["playlistInfo"])?.let {
                                playlistItems.add(AudioPlaylistItem(
                                    it as Map<String, Any?>
                                ))
                            })
                        }
                    } catch (_: Exception) {}
                }

                if(playlistItems.size > 0 && playlistId == null)
                    playlistItemIdx = null
                // numItems counts the loaded items even when starting playback fails below.
                numItems = playlistItems.size
                try {
                    // A playback failure is ignored, so the job still finishes with the loaded
                    // count.
                    FileUtil.playAudioItems(append, appendTarget, playlistItems, playlistItemIdx)
                } catch (_: Exception) {
                }
            } catch(_: Exception) {
                // An unexpected failure anywhere above reports zero items.
                numItems = 0
            }
            // Reached on every path, so each job id that was handed out gets a finish report.
            JobManager.finishJob(jobId, mapOf("numItems" to numItems))
        }
    }
}
