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
            // A failed move is answered as an error, so the caller knows the order is unchanged.
            e.printStackTrace()
            fileFlutterChannel.mainHandler.post {
                result.error("EXCEPTION", e.message, null)
            }
        }
    }
}
