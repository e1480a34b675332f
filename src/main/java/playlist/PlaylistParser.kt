/*
 * Defines the contract for playlist parsers: canHandle tests a filename, and parse reports header
 * info, track maps and an error string through a callback.
 */
package playlist

import file.AudioFile

/**
 * Base class for playlist parsers.
 */
abstract class PlaylistParser {
    abstract fun canHandle(name: String): Boolean
    abstract fun parse(name: String, directoryFile: AudioFile, data: ByteArray,
              result: (Map<String, Any?>, List<Map<String, Any?>>, String) -> Unit)

    companion object {
        const val NAME = "FilePlaylist"
    }
}
