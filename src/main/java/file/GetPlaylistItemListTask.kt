/*
 * Fetches the items of the playlist with the given id from PlaylistRepository on the calling
 * thread, then posts them unchanged as the success result.
 */
package file

import io.flutter.plugin.common.MethodChannel
import playlist.PlaylistRepository

internal class GetPlaylistItemListTask(
    private val playlistId: Int,
    private val fileFlutterChannel: FileFlutterChannel,
    private val result: MethodChannel.Result,
) {
    operator fun invoke() {
        val items = PlaylistRepository.getPlaylistItems(playlistId)
        fileFlutterChannel.mainHandler.post {
            result.success(items)
        }
    }
}
