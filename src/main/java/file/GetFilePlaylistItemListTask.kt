/*
 * Answers a Flutter method call with the items of a playlist file. The file's bytes are read from
 * its stream, its parent folder is loaded, and both are passed to PlaylistRegistry.parse along
 * with the file name. Every reply is posted to fileFlutterChannel.mainHandler. A failed open or
 * folder load answers with a map that holds only an error.
 */
package file

import app.errors.ErrorMessages
import io.flutter.plugin.common.MethodChannel
import playlist.PlaylistRegistry
import cloud.CloudStorageSupport

/**
 * Reads the playlist bytes, loads its folder and parses the items. Each failure path shown replies
 * once.
 */
internal class GetFilePlaylistItemListTask(
    private val clearCache: Boolean,
    private val file: AudioFile,
    private val fileFlutterChannel: FileFlutterChannel,
    private val result: MethodChannel.Result,
) {
    operator fun invoke() {
        // The invalidation runs before the stream is opened, so the read below happens only after
        // the cache for this file type has been invalidated.
        if (clearCache) {
            CloudStorageSupport.invalidate(file.fileType)
        }
        file.openInputStream { inputStream, _, error ->
            // Any value other than the no-error marker is reported back as is
            if (error != ErrorMessages.noError) {
                fileFlutterChannel.mainHandler.post {
                    result.success(
                        mapOf(
                            "error" to error,
                        ),
                    )
                }
                return@openInputStream
            }

            try {
                // A null stream is turned into an exception so that it lands in the catch below,
                // and the call is then answered with null instead of a map.
                val playlistText = inputStream?.readBytes() ?: throw Exception()
                // The folder is loaded only after the whole playlist has been read into memory,
                // because the parser needs the folder together with the bytes.
                file.loadParent { directoryFile, loadError ->
                    if (directoryFile == null) {
                        fileFlutterChannel.mainHandler.post {
                            result.success(
                                mapOf(
                                    "error" to loadError,
                                ),
                            )
                        }
                        return@loadParent
                    }
                    // The parser's first and third callback values are ignored; only the items are
                    // forwarded.
                    PlaylistRegistry.parse(
                        file.name,
                        directoryFile,
                        playlistText,
                    ) { _, items, _ ->
                        // The reported error is the one from opening the stream
                        fileFlutterChannel.mainHandler.post {
                            result.success(
                                mapOf(
                                    "list" to items,
                                    "error" to error,
                                ),
                            )
                        }
                    }
                }
            } catch (e: Exception) {
                // Null, rather than an error map, is the reply for a failure while reading the
                // bytes.
                fileFlutterChannel.mainHandler.post {
                    result.success(null)
                }
            }
        }
    }
}
