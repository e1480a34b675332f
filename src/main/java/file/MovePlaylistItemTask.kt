/*
 * Moves an item within playlist playlistId from index from to index to through PlaylistRepository,
 * then posts a null success on the main handler.
 */
package file

import io.flutter.plugin.common.MethodChannel
import playlist.PlaylistRepository

internal class MovePlaylistItemTask(
    private val playlistId: Int,
    private val from: Int,
    private val to: Int,
    private val fileFlutterChannel: FileFlutterChannel,
    private val result: MethodChannel.Result,
) {
    operator fun invoke() {
        // Exceptions from the move are not caught here, so a failure sends no reply from this
        // task.
        PlaylistRepository.movePlaylistItem(playlistId, from, to)
        fileFlutterChannel.mainHandler.post {
            result.success(null)
        }
    }
}
