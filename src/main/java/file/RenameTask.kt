/*
 * Renames an AudioFile to newName and, from the rename callback, posts a map whose error entry
 * carries the callback's value.
 */
package file

import io.flutter.plugin.common.MethodChannel

internal class RenameTask(
    private val file: AudioFile,
    private val newName: String,
    private val fileFlutterChannel: FileFlutterChannel,
    private val result: MethodChannel.Result,
) {
    operator fun invoke() {
        file.renameFile(newName) { error ->
            fileFlutterChannel.mainHandler.post {
                // The map goes through success even when error reports a failure, so the caller
                // must read the error entry.
                result.success(
                    mapOf(
                        "error" to error,
                    ),
                )
            }
        }
    }
}
