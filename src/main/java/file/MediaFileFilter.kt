/*
 * Decides which directory entries a listing shows, acting as a FileFilter for File.listFiles:
 * leading-dot names are dropped unless showHidden is set, directories follow showDirectories, and
 * other files are classed by lowercased extension as audio, playlist or other and follow the
 * matching flag. The companion holds the extension lists and name checks shared with LocalFile.
 */
package file

import java.io.File
import java.io.FileFilter

class MediaFileFilter(
    private val showDirectories: Boolean,
    private val showAudio: Boolean,
    private val showPlaylists: Boolean,
    private val showOther: Boolean,
    private val showHidden: Boolean
) : FileFilter {

    override fun accept(file: File): Boolean {
        return shouldInclude(file.getName(), file.isDirectory())
    }

    fun shouldInclude(fileName: String, isDirectory: Boolean): Boolean {
        if (!showHidden && isHiddenName(fileName)) {
            return false
        }

        if (isDirectory) {
            return showDirectories
        }

        // With every file kind enabled, any file passes without an extension check.
        if (showAudio && showPlaylists && showOther) {
            return true
        }

        if (!showAudio && !showPlaylists && !showOther) {
            return false
        }

        // Audio is tested before playlist, e.g. Song.MP3 becomes song.mp3, matches mp3 and follows
        // showAudio.
        val name = fileName.lowercase()
        for (i in MediaFilterHelpers.audioExtensions.indices) {
            if (name.endsWith("." + MediaFilterHelpers.audioExtensions[i])) {
                return showAudio
            }
        }

        // The name is already lowercased here, so LIST.CUE counts as a playlist.
        if (isPlaylistName(name)) {
            return showPlaylists
        }

        return showOther
    }

    companion object MediaFilterHelpers {
        val audioExtensions: Array<String?> = arrayOf<String?>(
            "aif",
            "aiff",
            "ape",
            "flac",
            "m4a",
            "mid",
            "mp1",
            "mp2",
            "mp3",
            "mpc",
            "ogg",
            "wav",
            "wma",
            "wv",
            "opus"
        )

        val playlistExtensions: Array<String?> = arrayOf<String?>("cue")

        // Names starting with a dot count as hidden
        fun isHiddenName(fileName: String): Boolean {
            return fileName.startsWith(".")
        }

        fun isAudioFile(file: File): Boolean {
            // Uses the text after the last dot, so a name without one gives an empty extension and
            // is not audio.
            return audioExtensions.contains(file.extension.lowercase())
        }

        fun isPlaylistName(fileName: String): Boolean {
            for (i in playlistExtensions.indices) {
                if (fileName.endsWith("." + playlistExtensions[i])) {
                    return true
                }
            }
            return false
        }
    }
}
