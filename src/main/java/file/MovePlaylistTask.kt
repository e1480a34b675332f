/*
 * Reorders playlists by calling PlaylistRepository.movePlaylist with from and to, and answers with
 * a null success once that call returns.
 */
package file

import io.flutter.plugin.common.MethodChannel
import playlist.PlaylistRepository

internal class MovePlaylistTask(
    private val from: Int,
    private val to: Int,
    private val fileFlutterChannel: FileFlutterChannel,
    private val result: MethodChannel.Result,
) {
    operator fun invoke() {
        PlaylistRepository.movePlaylist(from, to)
        fileFlutterChannel.mainHandler.post {
            result.success(null)
        }
    }
}
