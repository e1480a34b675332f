/*
 * Picks a playlist parser by file name from a fixed list, which holds one cue parser, and forwards
 * parsing to it.
 */
package playlist

import app.errors.ErrorMessages
import file.AudioFile

/**
 * Registry of available playlist parsers.
 *
 * Iterates registered parsers to find one that can handle a given filename.
 */
object PlaylistRegistry {

    private val parsers: List<PlaylistParser> = listOf(
        CueFilePlaylist()
    )

    fun isSupported(name: String): Boolean {
        for (parser in parsers) {
            if (parser.canHandle(name)) {
                return true
            }
        }
        return false
    }

    fun parse(
        name: String,
        directoryFile: AudioFile,
        data: ByteArray,
        result: (Map<String, Any?>, List<Map<String, Any?>>, String) -> Unit
    ) {
        // The first parser whose canHandle accepts the name parses the file, so the order of the
        // list decides which parser wins.
        for (parser in parsers) {
            if (parser.canHandle(name)) {
                parser.parse(name, directoryFile, data, result)
                return
            }
        }
        // When no parser accepts the name, the callback receives empty header and track data with
        // the unsupported-format message.
        result(HashMap(), ArrayList(), ErrorMessages.unsupportedFormat())
    }
}
