package file

import android.media.MediaMetadataRetriever
import app.errors.ErrorMessages
import com.un4seen.bass.BASS
import java.io.InputStream
import java.io.OutputStream
import java.net.URL
import java.nio.ByteBuffer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * An entry of the URL streaming list (StorageManager.getStorageList): an internet stream that
 * BASS plays from its address (http or https). Its path is the address. Nothing else can be done with it, so every
 * file operation answers notSupported.
 */
class UrlStreamingFile : AudioFile() {
    init {
        fileType = FileUtil.SourceType.URLStreaming
    }

    override val provider: FileCapabilities
        get() = FileCapabilities(false, false)

    override fun openInputStream(callback: (InputStream?, Long, String?) -> Unit) {
        callback(null, 0, ErrorMessages.notSupported())
    }

    /**
     * A stream has no file to read tags from; its tags come from the BASS stream (ICY, Ogg).
     */
    override fun createRetriever(): MediaMetadataRetriever? = null

    override fun readParentInfo(callback: (Map<String, Any?>?, String?) -> Unit) {
        callback(null, ErrorMessages.notSupported())
    }

    override fun hasChild(name: String, callback: (Boolean, String?) -> Unit) {
        callback(false, ErrorMessages.notSupported())
    }

    override fun createFile(name: String, callback: (Map<String, Any?>?, OutputStream?, String?) -> Unit) {
        callback(null, null, ErrorMessages.notSupported())
    }

    /**
     * An existing stream is reported again. Otherwise the address is connected to off the
     * caller's thread, as NetworkFile downloads, and the tempo stream is made only with
     * restorePosition, as for the other files.
     */
    override fun prepareAudio(useFloat: Boolean, asyncFile: Boolean, restorePosition: Boolean) {
        synchronized(cacheLock) {
            if (sourceStream != 0 || streamHandle != 0) {
                notifyAudioReady(sourceStream, streamHandle)
                return
            }
        }
        GlobalScope.launch(Dispatchers.IO) {
            val error = openStream(useFloat, restorePosition)
            if (error == ErrorMessages.success) {
                refreshAudioTags()
            }
            notifyAudioReady(sourceStream, streamHandle, error)
        }
    }

    /**
     * BASS reads the connection's data through file procedures, front to back: a stream cannot
     * seek. The connection is closed when BASS frees the stream.
     */
    private fun openStream(useFloat: Boolean, restorePosition: Boolean): String {
        val input: InputStream
        val contentLength: Long
        try {
            val connection = URL(path).openConnection()
            input = connection.getInputStream()
            contentLength = connection.contentLengthLong
        } catch (e: Exception) {
            return ErrorMessages.streamUnavailable()
        }
        val procs = object : BASS.BASS_FILEPROCS {
            override fun FILECLOSEPROC(user: Any?) {
                try {
                    input.close()
                } catch (_: Exception) {
                }
            }

            // 0 tells BASS the length is unknown, as for a live stream.
            override fun FILELENPROC(user: Any?): Long = if (contentLength < 0) 0 else contentLength

            override fun FILEREADPROC(buffer: ByteBuffer, length: Int, user: Any?): Int {
                return try {
                    val bytes = ByteArray(length)
                    val read = input.read(bytes)
                    if (read > 0) buffer.put(bytes, 0, read)
                    read
                } catch (e: Exception) {
                    -1
                }
            }

            override fun FILESEEKPROC(offset: Long, user: Any?): Boolean = false
        }
        synchronized(cacheLock) {
            if (sourceStream != 0 || streamHandle != 0) {
                procs.FILECLOSEPROC(null)
                return ErrorMessages.success
            }
            var flags = baseStreamFlags()
            if (useFloat) flags = flags or BASS.BASS_SAMPLE_FLOAT
            // 1 is STREAMFILE_BUFFER: BASS buffers what the procedures give and never seeks.
            val stream = BASS.BASS_StreamCreateFileUser(1, flags, procs, null)
            if (stream == 0) {
                val error = ErrorMessages.bassError(BASS.BASS_ErrorGetCode())
                procs.FILECLOSEPROC(null)
                return error
            }
            sourceStream = stream
            streamHandle = if (restorePosition) createTempoStream(stream) else 0
            bufferedFraction = 1.0
            return ErrorMessages.success
        }
    }

    override fun queryFiles(
        showDirectories: Boolean,
        showAudio: Boolean,
        showPlaylists: Boolean,
        showOther: Boolean,
        showHidden: Boolean,
        includeMetadata: Boolean,
        sortingTarget: FileUtil.SortTarget,
        sortingOrder: FileUtil.SortOrder,
        callback: (List<Map<String, Any?>>, String) -> Unit
    ) {
        callback(ArrayList(), ErrorMessages.notSupported())
    }

    override fun createDirectory(name: String, callback: (Map<String, Any?>?, String?) -> Unit) {
        callback(null, ErrorMessages.notSupported())
    }

    override fun copyTo(destination: AudioFile, result: (String?) -> Unit) {
        result(ErrorMessages.notSupported())
    }

    override fun moveFileTo(destination: AudioFile, result: (String?) -> Unit) {
        result(ErrorMessages.notSupported())
    }

    override fun deleteFile(result: (String?) -> Unit) {
        result(ErrorMessages.notSupported())
    }

    override fun renameFile(newName: String, callback: (String?) -> Unit) {
        callback(ErrorMessages.notSupported())
    }

    override fun findChild(name: String, callback: (Map<String, Any?>?, String?) -> Unit) {
        callback(null, ErrorMessages.notSupported())
    }

    companion object {
        /**
         * An entry's "name" is the name shown and its "url" the stream's address.
         */
        fun createFileInfo(entry: Map<String, Any?>): Map<String, Any?> {
            return mapOf(
                FileUtil.InfoKey.Source.value to FileUtil.SourceType.URLStreaming.value,
                FileUtil.InfoKey.IsDirectory.value to false,
                FileUtil.InfoKey.IsPlaylist.value to false,
                FileUtil.InfoKey.Name.value to (entry["name"] as String? ?: ""),
                FileUtil.InfoKey.Path.value to (entry["url"] as String? ?: ""),
            )
        }

        /**
         * The info a queue item is made from; the item keeps the file info of the entry.
         */
        fun createAudioItemInfo(entry: Map<String, Any?>): Map<String, Any?> = createFileInfo(entry)
    }
}
