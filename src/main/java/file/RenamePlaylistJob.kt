/*
 * Renames the playlist in the repository, then posts a success reply back through the method
 * channel on the main handler.
 */
package file

import io.flutter.plugin.common.MethodChannel
import playlist.PlaylistRepository

internal fun renamePlaylist(
    playlistId: Int,
    newName: String,
    fileFlutterChannel: FileFlutterChannel,
    result: MethodChannel.Result,
) {
    PlaylistRepository.renamePlaylist(playlistId, newName)

    fileFlutterChannel.mainHandler.post {
        result.success(null)
    }
}
