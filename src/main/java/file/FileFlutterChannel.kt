package file

import cloud.CloudStorageSupport
import app.errors.ErrorMessages
import app.errors.JobManager
import app.errors.ValueConverter
import favorite.FavoriteManager
import io.flutter.plugin.common.MethodChannel
import playlist.PlaylistRepository
import me.tortalor.capricciolib.audio.AudioPlaylistItem

/**
 * Each nested class captures one call's arguments and its result; run() answers that result
 * through the parent's mainHandler, so the reply is sent on the main thread as Flutter requires.
 */
class FileFlutterChannel {

    class GetDirectoryList (private val fileList: AudioFile,
                            private val includeHiddenFiles: Boolean,
                            private val lessonsOnly: Boolean,
                            private val useCache: Boolean,
                            private val continuous: Boolean,
                            private val sorted: Boolean,
                            private val sortOverride: Boolean?,
                            private val isRootDirectory: Boolean?,
                            private val parent: FileFlutterChannel,
                            private val result: MethodChannel.Result){
        suspend fun run(){
            if(useCache) {
                CloudStorageSupport.refresh(fileList.fileType)
            }

            DirectoryLister.listFiles(
                fileList, includeHiddenFiles, lessonsOnly,
                continuous, sorted, sortOverride, isRootDirectory
            ){fileArr, err -> parent.mainHandler.post {
                // Errors are delivered inside a successful reply under "error", so Dart reads both
                // outcomes from the same map.
                result.success(mutableMapOf("list" to fileArr, "error" to err))
            }}
        }
    }

    class CreateDirectory (private val directory: AudioFile,
                           private val newDirectory: String,
                           private val parent: FileFlutterChannel,
                           private val result: MethodChannel.Result){
        suspend fun run(){
            // Only the error from the callback is forwarded; the list it receives is ignored.
            directory.listChildren(newDirectory){_, err -> parent.mainHandler.post {
                result.success(mapOf("error" to err))
            }}
        }
    }

    class TestNetworkStorageConfig (private val data: Map<String, Any>,
                                    private val result: MethodChannel.Result){
        suspend fun run(){
            try {
                // A null handler is turned into an exception with no message, so the reply falls
                // back to the generic error text.
                val handler = StorageManager2.createHandler(data)
                    ?: throw Exception()
                handler.listRootFiles { err -> result.success(mapOf("error" to err)) }
            } catch (e: Exception) {
                e.printStackTrace()
                result.success(mapOf("error" to (
                        e.message ?:
                        ErrorMessages.genericErrorMessage()
                )))
            }
        }
    }

    class CreatePlaylist (private val playlistName: String,
                          private val parent: FileFlutterChannel,
                          private val result: MethodChannel.Result){
        suspend fun run(){
            val playlistId = PlaylistRepository.createPlaylist(playlistName)
            parent.mainHandler.post { result.success(playlistId) }
        }
    }

    class AppendFavorite (private val favoriteName: String?,
                          private val favoriteMetadata: String?,
                          private val favoritePath: String?,
                          private val favoriteLocation: String?,
                          private val favoriteInfo: String?,
                          private val parent: FileFlutterChannel,
                          private val result: MethodChannel.Result){
        suspend fun run(){
            try {
                val favId = FavoriteManager.appendFavorite(
                    favoriteName,
                    favoriteMetadata,
                    favoritePath,
                    favoriteLocation,
                    favoriteInfo
                )

                parent.mainHandler.post { result.success(favId) }
            } catch(e: Exception){
                e.printStackTrace()
                parent.mainHandler.post { result.success(null) }
            }
        }
    }

    class DeleteFavorite (private val favoriteId: Int?,
                          private val favoriteName: String?,
                          private val favoriteMetadata: String?,
                          private val favoritePath: String?,
                          private val favoriteLocation: String?,
                          private val parent: FileFlutterChannel,
                          private val result: MethodChannel.Result){
        suspend fun run(){
            try {
                // An id takes priority. Without one, a name is required, and a missing name throws
                // into the catch below.
                if (favoriteId != null)
                    FavoriteManager.deleteFavoriteById(favoriteId)
                else FavoriteManager.deleteFavoriteByName(
                    favoriteName ?: throw Exception(), favoriteMetadata, favoritePath, favoriteLocation
                )

                parent.mainHandler.post { result.success(null) }
            } catch(e: Exception){
                e.printStackTrace()
                // Failure also replies null, so the caller cannot tell it apart from success.
                parent.mainHandler.post { result.success(null) }
            }
        }
    }

    class DeletePlaylist (private val playlistId: Int,
                          private val parent: FileFlutterChannel,
                          private val result: MethodChannel.Result){
        suspend fun run(){
            PlaylistRepository.deletePlaylist(playlistId)
            parent.mainHandler.post { result.success(null) }
        }
    }

    class DeletePlaylistItems (private val playlistItemIds: ArrayList<Int?>,
                               private val parent: FileFlutterChannel,
                               private val result: MethodChannel.Result){
        suspend fun run(){
            try {
                PlaylistRepository.deletePlaylistItems(playlistItemIds)
            } catch (_: Exception){}
            // The reply is sent even when deletion throws.
            parent.mainHandler.post { result.success(null) }
        }
    }

    class StartPlayOrAppendPlaylistsJob (private val playlists: List<Map<String, Any?>>,
                                        private val playlistId: Int?,
                                        private val parent: FileFlutterChannel,
                                        private val forward: Boolean,
                                        private val service: Map<String, Any?>,
                                        private val jobId: Int){
        suspend fun run(){
            val playlistItems = mutableListOf<AudioPlaylistItem>()
            var playlistItemIdx: Int? = null
            var playlistItems2: Int
            try {
                // A failure while reading one playlist skips only that playlist; items already
                // collected are kept.
                playlists.forEachIndexed { index, playlistInfo ->
                    try {
                        val playlist = ValueConverter.toInt(playlistInfo["playlistId"])
                        // Entries without a numeric playlistId are skipped before progress is
                        // reported for them.
                        if(playlist == null) return@forEachIndexed
                        // The progress fraction is index / size. With 4 playlists, the third
                        // reports 0.5, and 1.0 is never reported before finishJob.
                        val name = playlistInfo["name"] as String?
                        JobManager.reportProgress(
                            jobId, index.toDouble() / playlists.size, mapOf("name" to name)
                        )

                        // The start index is the count of items gathered so far, which is the
                        // offset of this playlist's first item. If the playlist before it produced
                        // 3 items, the index is 3.
                        if(playlistId != null && playlist == playlistId)
                            playlistItemIdx = playlistItems.size
                        // Items without "playlistInfo" are dropped and do not advance that offset.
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
                playlistItems2 = playlistItems.size
                try {
                    // Playback failure is swallowed, so numItems still reports the collected
                    // count.
                    parent.playOrAppendAudio(forward, service, playlistItems, playlistItemIdx)
                } catch (_: Exception) {
                }
            } catch(_: Exception) {
                playlistItems2 = 0
            }
            // This is reached on every path, so the job is always finished.
            JobManager.finishJob(jobId, mapOf("numItems" to playlistItems2))
        }
    }
}
