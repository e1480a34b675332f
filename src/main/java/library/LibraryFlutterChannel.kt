/*
 * Bridges the app's music library to a Flutter client over a method channel and an event channel.
 * Incoming calls are routed by name to handlers that read typed values from the argument map, and
 * most handlers query LibraryManager on the IO dispatcher and then post the reply back through a
 * main-looper Handler. Artwork handlers can read full-size art from the file's tags through
 * readArtworkBuffer, or use the stored thumbnail. registerChannels must run first so calls and
 * stream subscriptions arrive, and it also subscribes to library change callbacks that are pushed
 * to the current event sink as update-status maps.
 */
package library

import android.net.Uri
import android.os.Handler
import android.os.Looper
import app.library.SongBasicInfoAndArtworkThumbnail as SongEntry
import app.library.toAlbumMap
import app.library.toArtistMap
import app.library.toGenreMap
import app.library.toSongMap
import file.FileUtil
import file.FileUtil.SourceType
import file.LocalFile
import file.MediaStoreFile
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.EventChannel.EventSink
import io.flutter.plugin.common.EventChannel.StreamHandler
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import me.tortalor.capriccio.MainActivity
import me.tortalor.capricciolib.audio.AudioTagKeys.TagKey
import java.io.File
import java.nio.ByteBuffer

class LibraryFlutterChannel {
    /**
     * Holds the sink of the Dart stream listener; it is set in onListen and cleared in onCancel,
     * so it stays null until Dart subscribes and pushes are dropped while it is null.
     */
    private var eventSink: EventSink? = null

    /**
     * Replies created on IO coroutines are posted through this main-looper handler, because
     * Flutter expects MethodChannel.Result replies on the platform main thread.
     */
    private val mainHandler: Handler = Handler(Looper.getMainLooper())

    /**
     * A null argument payload becomes an empty map, so the handlers see missing keys rather than a
     * null map. Any Throwable raised while a handler runs synchronously is answered as an
     * "EXCEPTION" error with its message. Work inside launched coroutines has already left this
     * try block and replies on its own.
     */
    private val methodHandler = MethodCallHandler {
        call, result ->
        try {
            val arguments = ( call.arguments as Map<String, Any?>? ) ?: HashMap()

            when (call.method) {
                "startPlayOrAppendSongItemsJob" -> this.startSongItemsJob(arguments, result)
                "startPlayOrAppendAlbumItemsJob" -> this.startAlbumItemsJob(arguments, result)
                "startPlayOrAppendArtistItemsJob" -> this.startArtistItemsJob(arguments, result)
                "startPlayOrAppendGenreItemsJob" -> this.startGenreItemsJob(arguments, result)

                "getSongList" -> this.getSongList(arguments, result)
                "getAlbumList" -> this.getAlbumList(arguments, result)
                "getArtistList" -> this.getArtistList(arguments, result)
                "getGenreList" -> this.getGenreList(arguments, result)

                "getSongArtwork" -> this.getSongArtwork(arguments, result)
                "getAlbumArtwork" -> this.getAlbumArtwork(arguments, result)
                "getArtistArtwork" -> this.getArtistArtwork(arguments, result)
                "getGenreArtwork" -> this.getGenreArtwork(arguments, result)

                "getAlbumSongList" -> this.getAlbumSongList(arguments, result)
                "getArtistSongList" -> this.getArtistSongList(arguments, result)
                "getArtistAlbumList" -> this.getArtistAlbumList(arguments, result)
                "getGenreSongList" -> this.getGenreSongList(arguments, result)
                "getGenreAlbumList" -> this.getGenreAlbumList(arguments, result)

                "restartLibraryUpdate" -> this.restartLibraryUpdate(arguments, result)
                "notifyLibraryStatus" -> this.notifyLibraryStatus(arguments, result)
                else -> result.notImplemented()
            }
        } catch (e: Throwable) {
            e.printStackTrace()
            result.error("EXCEPTION", e.message, null)
        }
    }

    /**
     * Tracks a single listener; a new onListen replaces the previous sink rather than adding a
     * second one.
     */
    private val streamHandler = object: StreamHandler {
        override fun onCancel(arguments: Any?) {
            this@LibraryFlutterChannel.eventSink = null
        }

        override fun onListen(
            arguments: Any?,
            events: EventSink
        ) {
            this@LibraryFlutterChannel.eventSink = events
        }
    }

    /**
     * Forwards library change notifications to Dart; it is added in registerChannels and removed
     * in unregisterListener.
     */
    private val libraryListener = object: LibraryManager.Callback {
        override fun onLibraryChanged(isReadingAudioTags: Boolean) {
            this@LibraryFlutterChannel.sendUpdatingStatus(isReadingAudioTags)
        }
    }

    /**
     * Reads "list", "isAppend" (default false), "appendTarget" and the "songId" of "item", and
     * replies with whatever LibraryUtil.startPlayOrAppendSongs returns. For example, {"list":
     * [...], "item": {"songId": 5}} gives targetSongId 5 and isAppend false. A failed cast or
     * failure in the call is answered with null, not with an error.
     */
    fun startSongItemsJob(arguments: Map<String, Any?>, result: MethodChannel.Result) {
        try {
            // Unlike the album, artist and genre variants, a missing list is passed through as
            // null instead of being rejected here.
            val items: List<Map<String, Any?>>? = arguments.get("list") as List<Map<String, Any?>>?
            val isAppend: Boolean = arguments.get("isAppend") as Boolean? ?: false
            val appendTarget: Map<String, Any?>? = arguments.get("appendTarget") as Map<String, Any?>?
            val targetItem: Map<String, Any?>? = arguments.get("item") as Map<String, Any?>?
            val targetSongId: Int? = targetItem?.get("songId") as Int?

            result.success( LibraryUtil.startPlayOrAppendSongs(items, targetSongId, isAppend, appendTarget) )
        } catch (e: Exception) {
            e.printStackTrace()
            result.success(null)
        }
    }

    /**
     * Same argument shape as the song variant, but a missing "list" throws so the catch replies
     * null before LibraryUtil is called.
     */
    fun startAlbumItemsJob(arguments: Map<String, Any?>, result: MethodChannel.Result) {
        try {
            val items: List<Map<String, Any?>>? = arguments.get("list") as List<Map<String, Any?>>?
            if ( items == null ) throw Exception()

            val isAppend: Boolean = arguments.get("isAppend") as Boolean? ?: false
            val appendTarget: Map<String, Any?>? = arguments.get("appendTarget") as Map<String, Any?>?
            val targetItem: Map<String, Any?>? = arguments.get("item") as Map<String, Any?>?
            val targetSongId: Int? = targetItem?.get("songId") as Int?

            result.success( LibraryUtil.startPlayOrAppendAlbums(items, targetSongId, isAppend, appendTarget) )
        } catch (e: Exception) {
            e.printStackTrace()
            result.success(null)
        }
    }

    /**
     * Same flow as startAlbumItemsJob, delegating to startPlayOrAppendArtists; a missing list is
     * answered with null.
     */
    fun startArtistItemsJob(arguments: Map<String, Any?>, result: MethodChannel.Result) {
        try {
            val items: List<Map<String, Any?>>? = arguments.get("list") as List<Map<String, Any?>>?
            if ( items == null ) throw Exception()

            val isAppend: Boolean = arguments.get("isAppend") as Boolean? ?: false
            val appendTarget: Map<String, Any?>? = arguments.get("appendTarget") as Map<String, Any?>?
            val targetItem: Map<String, Any?>? = arguments.get("item") as Map<String, Any?>?
            val targetSongId: Int? = targetItem?.get("songId") as Int?

            result.success( LibraryUtil.startPlayOrAppendArtists(items, targetSongId, isAppend, appendTarget) )
        } catch (e: Exception) {
            e.printStackTrace()
            result.success(null)
        }
    }

    /**
     * Same flow as startAlbumItemsJob, delegating to startPlayOrAppendGenres; a missing list is
     * answered with null.
     */
    fun startGenreItemsJob(arguments: Map<String, Any?>, result: MethodChannel.Result) {
        try {
            val items: List<Map<String, Any?>>? = arguments.get("list") as List<Map<String, Any?>>?
            if ( items == null ) throw Exception()

            val isAppend: Boolean = arguments.get("isAppend") as Boolean? ?: false
            val appendTarget: Map<String, Any?>? = arguments.get("appendTarget") as Map<String, Any?>?
            val targetItem: Map<String, Any?>? = arguments.get("item") as Map<String, Any?>?
            val targetSongId: Int? = targetItem?.get("songId") as Int?

            result.success( LibraryUtil.startPlayOrAppendGenres(items, targetSongId, isAppend, appendTarget) )
        } catch (e: Exception) {
            e.printStackTrace()
            result.success(null)
        }
    }

    /**
     * Ignores its arguments; it loads every song on the IO dispatcher, converts each to a map and
     * replies on the main thread.
     */
    fun getSongList(arguments: Map<String, Any?>, result: MethodChannel.Result) {
        GlobalScope.launch(Dispatchers.IO) {
            val allSongs = LibraryManager.getSongs()
            val list = allSongs.map { it.toSongMap() }
            mainHandler.post { result.success(list) }
        }
    }

    /**
     * Same pattern as getSongList, converting each album with toAlbumMap.
     */
    fun getAlbumList(arguments: Map<String, Any?>, result: MethodChannel.Result) {
        GlobalScope.launch(Dispatchers.IO) {
            val allAlbums = LibraryManager.getAlbums()
            val list = allAlbums.map { it.toAlbumMap() }
            mainHandler.post { result.success(list) }
        }
    }

    /**
     * Same pattern as getSongList, converting each artist with toArtistMap.
     */
    fun getArtistList(arguments: Map<String, Any?>, result: MethodChannel.Result) {
        GlobalScope.launch(Dispatchers.IO) {
            val allArtists = LibraryManager.getArtists()
            val list = allArtists.map { it.toArtistMap() }
            mainHandler.post { result.success(list) }
        }
    }

    /**
     * Same pattern as getSongList, converting each genre with toGenreMap.
     */
    fun getGenreList(arguments: Map<String, Any?>, result: MethodChannel.Result) {
        GlobalScope.launch(Dispatchers.IO) {
            val allGenres = LibraryManager.getGenres()
            val list = allGenres.map { it.toGenreMap() }
            mainHandler.post { result.success(list) }
        }
    }

    /**
     * With "highResolution" true, the album's tag art is tried first and the stored thumbnail is
     * the fallback when it is absent; with it false or missing, only the thumbnail is sent. A null
     * album name replies null at once. "albumArtistName" may be null and is passed on as is.
     */
    fun getAlbumArtwork(arguments: Map<String, Any?>, result: MethodChannel.Result) {
        val currentAlbum: String? = arguments.get("albumName") as String?
        val currentAlbumArtist: String? = arguments.get("albumArtistName") as String?
        val highResolution: Boolean = arguments.get("highResolution") as Boolean? ?: false

        if (currentAlbum == null) {
            result.success(null)
            return
        }

        GlobalScope.launch(Dispatchers.IO) {
            try {
                val currentSongItem: SongEntry? = LibraryManager.getAlbum(currentAlbum, currentAlbumArtist)
                // An album that is not found skips the tag read and ends up replying with a null
                // thumbnail.
                if (highResolution && currentSongItem != null) {
                    val buffer: ByteBuffer? = readArtworkBuffer(currentSongItem)
                    if (buffer != null) {
                        mainHandler.post {
                            // array() needs an array-backed buffer; if it throws, the exception
                            // surfaces on the main thread, outside this coroutine's catch.
                            result.success(buffer.array())
                        }
                        // Leaving here prevents a second reply, since a Result may be answered
                        // only once.
                        return@launch
                    }
                }

                // Falls back to the stored thumbnail
                val artwork: ByteArray? = currentSongItem?.artworkThumbnail
                mainHandler.post {
                    result.success(artwork)
                }
            } catch (e: Exception) {
                // Any lookup or read failure is answered with null so the Dart call still
                // completes.
                mainHandler.post {
                    result.success(null)
                }
            }
        }
    }

    /**
     * A null album name replies null at once; otherwise the album's songs are converted with
     * toSongMap and returned off the IO thread.
     */
    fun getAlbumSongList(arguments: Map<String, Any?>, result: MethodChannel.Result) {
        val currentAlbum: String? = arguments.get("albumName") as String?
        val currentAlbumArtist: String? = arguments.get("albumArtistName") as String?

        if (currentAlbum == null) {
            result.success(null)
            return
        }

        GlobalScope.launch(Dispatchers.IO) {
            val albumSongs = LibraryManager.getAlbumSongs(currentAlbum, currentAlbumArtist)
            val list = albumSongs.map { it.toSongMap() }
            mainHandler.post { result.success(list) }
        }
    }

    /**
     * A null artist replies null, while an artist that LibraryManager returns null for replies an
     * empty list, so Dart can tell a bad request from an empty result.
     */
    fun getArtistSongList(arguments: Map<String, Any?>, result: MethodChannel.Result) {
        val currentArtist: String? = arguments.get("artistName") as String?

        if (currentArtist == null) {
            result.success(null)
            return
        }

        GlobalScope.launch(Dispatchers.IO) {
            val artistSongs = LibraryManager.getArtistSongs(currentArtist) ?: emptyList()
            val list = artistSongs.map { it.toSongMap() }
            mainHandler.post { result.success(list) }
        }
    }

    /**
     * Same null rules as getArtistSongList, but returns the artist's albums converted with
     * toAlbumMap.
     */
    fun getArtistAlbumList(arguments: Map<String, Any?>, result: MethodChannel.Result) {
        val currentArtist: String? = arguments.get("artistName") as String?

        if (currentArtist == null) {
            result.success(null)
            return
        }

        GlobalScope.launch(Dispatchers.IO) {
            val artistAlbums = LibraryManager.getArtistAlbums(currentArtist) ?: emptyList()
            val list = artistAlbums.map { it.toAlbumMap() }
            mainHandler.post { result.success(list) }
        }
    }

    /**
     * Same tag-then-thumbnail logic as getAlbumArtwork, keyed only by artist name.
     */
    fun getArtistArtwork(arguments: Map<String, Any?>, result: MethodChannel.Result) {
        val currentArtist: String? = arguments.get("artistName") as String?
        val highResolution: Boolean = arguments.get("highResolution") as Boolean? ?: false

        if (currentArtist == null) {
            result.success(null)
            return
        }

        GlobalScope.launch(Dispatchers.IO) {
            try {
                val currentSongItem: SongEntry? = LibraryManager.getArtist(currentArtist)
                if (highResolution && currentSongItem != null) {
                    val buffer: ByteBuffer? = readArtworkBuffer(currentSongItem)
                    if (buffer != null) {
                        mainHandler.post {
                            result.success(buffer.array())
                        }
                        return@launch
                    }
                }

                val artwork: ByteArray? = currentSongItem?.artworkThumbnail
                mainHandler.post {
                    result.success(artwork)
                }
            } catch (e: Exception) {
                mainHandler.post {
                    result.success(null)
                }
            }
        }
    }

    /**
     * A null genre replies null; a genre with no albums from LibraryManager replies an empty list.
     */
    fun getGenreAlbumList(arguments: Map<String, Any?>, result: MethodChannel.Result) {
        val currentGenre: String? = arguments.get("genreName") as String?

        if (currentGenre == null) {
            result.success(null)
            return
        }

        GlobalScope.launch(Dispatchers.IO) {
            val genreAlbums = LibraryManager.getGenreAlbums(currentGenre) ?: emptyList()
            val list = genreAlbums.map { it.toAlbumMap() }
            mainHandler.post { result.success(list) }
        }
    }

    /**
     * Same tag-then-thumbnail logic as getAlbumArtwork, keyed by genre name.
     */
    fun getGenreArtwork(arguments: Map<String, Any?>, result: MethodChannel.Result) {
        val currentGenre: String? = arguments.get("genreName") as String?
        val highResolution: Boolean = arguments.get("highResolution") as Boolean? ?: false

        if (currentGenre == null) {
            result.success(null)
            return
        }

        GlobalScope.launch(Dispatchers.IO) {
            try {
                val currentSongItem: SongEntry? = LibraryManager.getGenre(currentGenre)
                if (highResolution && currentSongItem != null) {
                    val buffer: ByteBuffer? = readArtworkBuffer(currentSongItem)
                    if (buffer != null) {
                        mainHandler.post {
                            result.success(buffer.array())
                        }
                        return@launch
                    }
                }

                val artwork: ByteArray? = currentSongItem?.artworkThumbnail
                mainHandler.post {
                    result.success(artwork)
                }
            } catch (e: Exception) {
                mainHandler.post {
                    result.success(null)
                }
            }
        }
    }

    /**
     * A null genre replies null; otherwise the genre's songs, or an empty list, are converted with
     * toSongMap.
     */
    fun getGenreSongList(arguments: Map<String, Any?>, result: MethodChannel.Result) {
        val currentGenre: String? = arguments.get("genreName") as String?

        if (currentGenre == null) {
            result.success(null)
            return
        }

        GlobalScope.launch(Dispatchers.IO) {
            val genreSongs = LibraryManager.getGenreSongs(currentGenre) ?: emptyList()
            val list = genreSongs.map { it.toSongMap() }
            mainHandler.post { result.success(list) }
        }
    }

    // Reads the full-size album art from the song's file tags; null when unavailable
    private fun readArtworkBuffer(songItem: SongEntry): ByteBuffer? {
        // fileSource selects how path is read: as a filesystem path for Local, or as a content URI
        // string for MediaStore.
        val fileSource: String? = songItem.fileSource
        val fileName: String? = songItem.fileName
        // Without a path nothing can be read, so this returns before any tag access.
        val filePath: String = songItem.path ?: return null
        // When no parent name is stored, it is taken as the last segment of the path's parent,
        // e.g. "/music/rock/a.mp3" gives "rock".
        val fileParentName: String = songItem.fileParentName ?: FileUtil.getLastPathSegment(
            FileUtil.getParentPath(filePath)
        )
        val parentDirectoryPath: String = FileUtil.getParentPath(filePath)

        try {
            when (fileSource) {
                SourceType.Local.value -> {
                    val file = File(filePath)
                    val data: Map<String, Any?> = LocalFile.readMetadata(file) ?: return null

                    // Only an AlbumArt entry counts; a tag map without it yields null and the
                    // caller falls back to the thumbnail.
                    return if(data.containsKey(TagKey.AlbumArt.value))
                        // A value of another type throws ClassCastException here, which the
                        // Throwable catch below turns into null.
                        data[TagKey.AlbumArt.value] as ByteBuffer
                    else
                        null
                }

                SourceType.MediaStore.value -> {
                    // In this branch the stored path and its parent are parsed as URIs and wrapped
                    // in a MediaStore file info before the tags are read.
                    val fileUri: Uri = Uri.parse(filePath)
                    val parentDirUri: Uri? = Uri.parse(parentDirectoryPath)
                    val fileInfo = FileUtil.createMediaStoreFileInfo(
                        fileName,
                        fileUri,
                        fileParentName,
                        parentDirUri
                    )
                    val data: Map<String, Any?> = MediaStoreFile.readTags(fileInfo) ?: return null

                    return if(data.containsKey(TagKey.AlbumArt.value))
                        data[TagKey.AlbumArt.value] as ByteBuffer
                    else
                        null
                }

                else -> return null
            }
        } catch (ignored : Throwable) {
            // Every read or cast failure becomes null, so callers only have to handle "no
            // artwork".
            return null
        }
    }

    /**
     * Always sends the stored thumbnail; there is no high-resolution option for single songs. A
     * missing "songId" or an unknown id replies null.
     */
    fun getSongArtwork(arguments: Map<String, Any?>, result: MethodChannel.Result) {
        val currentId: Int? = arguments.get("songId") as Int?

        if (currentId == null) {
            result.success(null)
            return
        }

        GlobalScope.launch(Dispatchers.IO) {
            try {
                val currentSongItem: SongEntry? = LibraryManager.getSongEntry(currentId)
                val artwork: ByteArray? = currentSongItem?.artworkThumbnail
                mainHandler.post { result.success(artwork) }
            } catch (e: Exception) {
                mainHandler.post { result.success(null) }
            }
        }
    }

    /**
     * Asks LibraryManager to post a change notification and replies right away without waiting for
     * it; any resulting status reaches Dart through the event channel.
     */
    fun notifyLibraryStatus(arguments: Map<String, Any?>, result: MethodChannel.Result) {
        LibraryManager.postChanged()
        result.success(null)
    }

    /**
     * Sends {"isUpdating": value} to the current listener; while no one is listening, the update
     * is silently dropped.
     */
    fun sendUpdatingStatus(isUpdating: Boolean) {
        val stateMap: Map<String, Any?> = mapOf(
            "isUpdating" to isUpdating
        )
        eventSink?.success(stateMap)
    }

    /**
     * Registration happens only when the activity supplies a messenger; otherwise no channel
     * handlers are set and the library callback is not added either.
     */
    fun registerChannels(from: MainActivity) {
        val binaryMessenger: BinaryMessenger? = from.getMessenger()

        if ( binaryMessenger != null) {
            // The method channel name must match the one the Dart side uses, or calls never reach
            // methodHandler.
            MethodChannel(binaryMessenger, "me.tortalor.capriccio/library")
                .setMethodCallHandler(this@LibraryFlutterChannel.methodHandler)

            EventChannel(binaryMessenger, "me.tortalor.capriccio/library/event")
                .setStreamHandler(this@LibraryFlutterChannel.streamHandler)

            // Must be balanced by unregisterListener, or LibraryManager keeps a reference to this
            // instance.
            LibraryManager.addCallback(this@LibraryFlutterChannel.libraryListener)
        }
    }

    fun unregisterListener() {
        LibraryManager.removeCallback(this@LibraryFlutterChannel.libraryListener)
    }

    /**
     * Starts a library rescan and replies at once; progress is reported later through
     * sendUpdatingStatus.
     */
    fun restartLibraryUpdate(arguments: Map<String, Any?>, result: MethodChannel.Result) {
        LibraryManager.rescan()
        result.success(null)
    }

    /**
     * Holds one main-looper Handler for the class rather than one per instance.
     */
    private companion object {
        private val uiHandler = Handler(Looper.getMainLooper())
    }
}
