/*
 * Checks whether a file, keyed by source, source identifier, path and file id, is a favorite, and
 * posts the answer on the main handler.
 */
package file

import favorite.FavoriteManager
import io.flutter.plugin.common.MethodChannel

internal class HasFavoriteTask(
    private val source: String,
    private val sourceIdentifier: String,
    private val path: String,
    private val fileId: String,
    private val fileFlutterChannel: FileFlutterChannel,
    private val result: MethodChannel.Result,
) {
    operator fun invoke() {
        try {
            val hasFavorite = FavoriteManager.hasFavorite(source, sourceIdentifier, path, fileId)
            fileFlutterChannel.mainHandler.post {
                result.success(hasFavorite)
            }
        } catch (e: Exception) {
            // A failed check is logged and answered with null rather than an error, so the caller
            // gets neither true nor false.
            e.printStackTrace()
            fileFlutterChannel.mainHandler.post {
                result.success(null)
            }
        }
    }
}
