package file

import favorite.FavoriteManager
import io.flutter.plugin.common.MethodChannel

internal class MoveFavoriteTask(
    private val fromId: Int,
    private val toId: Int,
    private val fileFlutterChannel: FileFlutterChannel,
    private val result: MethodChannel.Result,
) {
    operator fun invoke() {
        try {
            FavoriteManager.moveFavorite(fromId, toId)
            fileFlutterChannel.mainHandler.post {
                result.success(null)
            }
        } catch (e: Exception) {
            // Success and failure both reply null, so the caller cannot tell whether the move
            // happened.
            e.printStackTrace()
            fileFlutterChannel.mainHandler.post {
                result.success(null)
            }
        }
    }
}
