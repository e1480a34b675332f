/*
 * Treats a content address as an AudioFile: reading, listing, creating, moving, renaming and
 * deleting all go through a DocumentFile that document() rebuilds from path on each call. Playback
 * takes a different path. openStream opens a file descriptor and gives BASS read, seek, length and
 * close procedures over a channel on it, so BASS pulls the data itself. Results reach callers
 * through callbacks that carry an ErrorMessages string, and exceptions become that string instead
 * of propagating. buildInfo turns each document into the info map used for listings and created
 * entries.
 */
package file

import android.media.MediaMetadataRetriever
import android.net.Uri
import android.provider.DocumentsContract
import androidx.documentfile.provider.DocumentFile
import app.errors.ErrorMessages
import app.errors.TimeAndIdUtil
import com.un4seen.bass.BASS
import me.tortalor.capriccio.MainApplication
import me.tortalor.capricciolib.audio.AudioTagKeys
import java.io.FileInputStream
import java.io.InputStream
import java.io.OutputStream
import java.nio.ByteBuffer
import java.util.Date

/**
 * A file or folder reached through a content address: a media-store item
 * (content://media/...) or a document of a granted folder tree (content://.../tree/...). Its path
 * is the address as a string, and its parent path the parent folder's address. Unlike LocalFile,
 * the file operations work here, through the document provider.
 */
class MediaStoreFile : AudioFile() {
    init {
        // Set at construction, so every instance reports itself as a MediaStore source.
        fileType = FileUtil.SourceType.MediaStore
    }

    override val provider: FileCapabilities
        get() = FileCapabilities(true, true)

    /**
     * Returns null when there is no application context. A tree address opens as a tree document,
     * which allows listing and creating children. Any other address opens as a single document.
     */
    private fun document(): DocumentFile? {
        val context = MainApplication.context ?: return null
        val uri = Uri.parse(path)
        return if (DocumentsContract.isTreeUri(uri)) DocumentFile.fromTreeUri(context, uri)
        else DocumentFile.fromSingleUri(context, uri)
    }

    override fun openInputStream(callback: (InputStream?, Long, String?) -> Unit) {
        try {
            val resolver = MainApplication.context?.contentResolver
            if (resolver == null) {
                callback(null, 0, ErrorMessages.noContext())
                return
            }
            val stream = resolver.openInputStream(Uri.parse(path))
            // The length is 0 when the document cannot be resolved. A null stream is reported as
            // an unknown error rather than noError.
            callback(stream, document()?.length() ?: 0L, if (stream == null) ErrorMessages.unknownError() else ErrorMessages.noError)
        } catch (e: Exception) {
            callback(null, 0, e.message ?: ErrorMessages.unknownError())
        }
    }

    override fun createRetriever(): MediaMetadataRetriever? {
        return AudioTagKeys.createRetrieverFromUri(Uri.parse(path))
    }

    /**
     * Gives the info of the folder that holds this file, which is where a CUE sheet's data file
     * is looked up.
     */
    override fun readParentInfo(callback: (Map<String, Any?>?, String?) -> Unit) {
        // An empty parent path is reported as not supported, for example for a document opened
        // from outside with no known folder.
        if (parentPath.isEmpty()) {
            callback(null, ErrorMessages.notSupported())
            return
        }
        callback(
            mapOf(
                FileUtil.InfoKey.Source.value to FileUtil.SourceType.MediaStore.value,
                FileUtil.InfoKey.IsDirectory.value to true,
                FileUtil.InfoKey.IsPlaylist.value to false,
                FileUtil.InfoKey.Name.value to parentName,
                FileUtil.InfoKey.Path.value to parentPath,
            ),
            ErrorMessages.noError
        )
    }

    /**
     * Reports true when this folder already has an entry with the name.
     */
    override fun hasChild(name: String, callback: (Boolean, String?) -> Unit) {
        try {
            val directory = document()
            if (directory == null || !directory.isDirectory) {
                // The Boolean is false for this error too, so callers must check the message to
                // tell "no entry" from "not a folder".
                callback(false, ErrorMessages.notADirectory())
                return
            }
            callback(directory.findFile(name) != null, ErrorMessages.noError)
        } catch (e: Exception) {
            callback(false, e.message ?: ErrorMessages.unknownError())
        }
    }

    /**
     * Creates an empty file with the name in this folder and hands out a stream to write it.
     */
    override fun createFile(name: String, callback: (Map<String, Any?>?, OutputStream?, String?) -> Unit) {
        try {
            val directory = document()
            val resolver = MainApplication.context?.contentResolver
            if (directory == null || resolver == null || !directory.isDirectory) {
                callback(null, null, ErrorMessages.notADirectory())
                return
            }
            // Unlike createDirectory, there is no existing-name check here. A null result means
            // the provider refused to create the document.
            val created = directory.createFile("application/octet-stream", name)
            if (created == null) {
                callback(null, null, ErrorMessages.unknownError())
                return
            }
            // The output stream is passed on open and is not closed here, so the callback receiver
            // owns it.
            callback(buildInfo(created, this, false), resolver.openOutputStream(created.uri), ErrorMessages.noError)
        } catch (e: Exception) {
            callback(null, null, e.message ?: ErrorMessages.unknownError())
        }
    }

    /**
     * Opens the stream as LocalFile does, except that BASS reads the content address through file
     * procedures over its descriptor. The descriptor is closed when BASS frees the stream.
     */
    override fun prepareAudio(useFloat: Boolean, asyncFile: Boolean, restorePosition: Boolean) {
        val result = openStream(useFloat, asyncFile, restorePosition)
        // Tags are read only after a successful open.
        if (result == ErrorMessages.success) {
            refreshAudioTags()
        }
        // This is called on failure as well, with whatever handles exist, which are 0 if nothing
        // was opened.
        notifyAudioReady(sourceStream, streamHandle, result)
    }

    fun openStream(useFloat: Boolean, asyncFile: Boolean, restorePosition: Boolean): String {
        synchronized(cacheLock) {
            // Makes the open idempotent: once either handle is set, later calls return success
            // without opening a second descriptor.
            if (sourceStream != 0 || streamHandle != 0) return ErrorMessages.success
            val resolver = MainApplication.context?.contentResolver ?: return ErrorMessages.noContext()
            // An exception while opening is treated like a missing descriptor and reported as the
            // BASS file-open error.
            val fd = try {
                resolver.openFileDescriptor(Uri.parse(path), "r")
            } catch (e: Exception) {
                null
            } ?: return ErrorMessages.bassError(BASS.BASS_ERROR_FILEOPEN)

            // The channel is shared by all the procedures. Its position moves with each read and
            // seek, and BASS relies on that as it plays.
            val channel = FileInputStream(fd.fileDescriptor).channel
            val procs = object : BASS.BASS_FILEPROCS {
                // BASS calls this when it frees the stream. It is also called directly below when
                // stream creation fails.
                override fun FILECLOSEPROC(user: Any?) {
                    try {
                        fd.close()
                    } catch (_: Exception) {
                    }
                }

                override fun FILELENPROC(user: Any?): Long = channel.size()

                override fun FILEREADPROC(buffer: ByteBuffer, length: Int, user: Any?): Int {
                    return try {
                        // Returns the number of bytes read, or -1 at the end of the file. A failed
                        // read is also mapped to -1.
                        channel.read(buffer)
                    } catch (e: Exception) {
                        -1
                    }
                }

                override fun FILESEEKPROC(offset: Long, user: Any?): Boolean {
                    return try {
                        channel.position(offset)
                        true
                    } catch (e: Exception) {
                        false
                    }
                }
            }

            var flags = baseStreamFlags()
            if (asyncFile) flags = flags or BASS.BASS_ASYNCFILE
            if (useFloat) flags = flags or BASS.BASS_SAMPLE_FLOAT
            // 0 is STREAMFILE_NOBUFFER: BASS reads the file through the procedures as it plays.
            val stream = BASS.BASS_StreamCreateFileUser(0, flags, procs, null)
            // The error code is read before the descriptor is closed. The descriptor must be
            // closed here because there is no stream for BASS to free.
            if (stream == 0) {
                val error = ErrorMessages.bassError(BASS.BASS_ErrorGetCode())
                procs.FILECLOSEPROC(null)
                return error
            }
            var output = 0
            if (restorePosition) {
                // audioStartOffset is in seconds and is converted to a byte position on the new
                // stream. For example, 1.5 seconds of 44.1 kHz 16-bit stereo is 264600 bytes.
                if (audioStartOffset > 0.0) {
                    BASS.BASS_ChannelSetPosition(stream, BASS.BASS_ChannelSeconds2Bytes(stream, audioStartOffset), BASS.BASS_POS_BYTE)
                }
                // Without restorePosition no tempo stream is created and streamHandle stays 0, as
                // when readTags opens a file.
                output = createTempoStream(stream)
            }
            // Size and date are extras, so a failure to read them is logged and the open still
            // succeeds.
            try {
                document()?.let {
                    fileSize = it.length()
                    lastModified = Date(it.lastModified())
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            // Both handles are set together under cacheLock, which the check at the top depends
            // on.
            sourceStream = stream
            streamHandle = output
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
        // An exception from document() counts as "not a folder". The isDirectory field must also
        // be true.
        val directory = try { document() } catch (e: Exception) { null }
        if (!isDirectory || directory == null) {
            callback(ArrayList(), ErrorMessages.notADirectory())
            return
        }
        // Folders are filtered only on showDirectories and hidden status, while files go through
        // the audio, playlist and other switches.
        val folderFilter = MediaFileFilter(showDirectories, false, false, false, showHidden)
        val fileFilter = MediaFileFilter(false, showAudio, showPlaylists, showOther, showHidden)
        val folders = ArrayList<Map<String, Any?>>()
        val files = ArrayList<Map<String, Any?>>()
        try {
            for (child in directory.listFiles()) {
                // Children without a name are skipped.
                val childName = child.name ?: continue
                if (child.isDirectory) {
                    if (folderFilter.shouldInclude(childName, true)) folders.add(buildInfo(child, this, includeMetadata))
                } else if (fileFilter.shouldInclude(childName, false)) {
                    files.add(buildInfo(child, this, includeMetadata))
                }
            }
        } catch (e: Exception) {
            // A failure partway through discards everything collected so far.
            callback(ArrayList(), e.message ?: ErrorMessages.unknownError())
            return
        }
        // The folder and file lists are kept apart until this call merges them in the requested
        // order.
        callback(FileUtil.sortAndMergeFiles(folders, files, sortingTarget, sortingOrder), ErrorMessages.success)
    }

    /**
     * Creates a folder with the name in this folder and gives its info.
     */
    override fun createDirectory(name: String, callback: (Map<String, Any?>?, String?) -> Unit) {
        try {
            val directory = document()
            if (directory == null || !directory.isDirectory) {
                callback(null, ErrorMessages.notADirectory())
                return
            }
            // An existing entry of either kind blocks the creation with alreadyExists.
            if (directory.findFile(name) != null) {
                callback(null, ErrorMessages.alreadyExists)
                return
            }
            val created = directory.createDirectory(name)
            if (created == null) callback(null, ErrorMessages.unknownError())
            else callback(buildInfo(created, this, false), ErrorMessages.noError)
        } catch (e: Exception) {
            callback(null, e.message ?: ErrorMessages.unknownError())
        }
    }

    /**
     * The document provider has no copy for every source, so FileUtil.copyFile streams the data
     * over instead.
     */
    override fun copyTo(destination: AudioFile, result: (String?) -> Unit) {
        // This always fails, which hands the copy back to the caller.
        result(ErrorMessages.notSupported())
    }

    /**
     * Moves the document within the same tree; anything else is left to FileUtil.moveFile's copy
     * and delete.
     */
    override fun moveFileTo(destination: AudioFile, result: (String?) -> Unit) {
        try {
            val resolver = MainApplication.context?.contentResolver
            // Needs the destination to be a MediaStoreFile and this file to know its parent,
            // because moveDocument takes the current parent address.
            if (resolver == null || destination !is MediaStoreFile || parentPath.isEmpty()) {
                result(ErrorMessages.notSupported())
                return
            }
            // The destination's path is used as the target folder. moveDocument gives back the new
            // address, or null when it did not move the document.
            val moved = DocumentsContract.moveDocument(resolver, Uri.parse(path), Uri.parse(parentPath), Uri.parse(destination.path))
            result(if (moved != null) ErrorMessages.success else ErrorMessages.notSupported())
        } catch (e: Exception) {
            result(ErrorMessages.notSupported())
        }
    }

    override fun deleteFile(result: (String?) -> Unit) {
        try {
            // A null document and a refused delete are both reported as unknownError.
            result(if (document()?.delete() == true) ErrorMessages.success else ErrorMessages.unknownError())
        } catch (e: Exception) {
            result(e.message ?: ErrorMessages.unknownError())
        }
    }

    override fun renameFile(newName: String, callback: (String?) -> Unit) {
        try {
            val doc = document()
            if (doc == null || !doc.renameTo(newName)) {
                callback(ErrorMessages.unknownError())
                return
            }
            // Renaming can change the document's address, so path is reread from the document
            // rather than rebuilt from the new name.
            name = newName
            path = doc.uri.toString()
            callback(ErrorMessages.success)
        } catch (e: Exception) {
            callback(e.message ?: ErrorMessages.unknownError())
        }
    }

    /**
     * Looks the name up in this folder and gives that entry's info.
     */
    override fun findChild(name: String, callback: (Map<String, Any?>?, String?) -> Unit) {
        try {
            val directory = document()
            // A missing entry and a folder that is not a directory give the same unknownError.
            val found = if (directory != null && directory.isDirectory) directory.findFile(name) else null
            if (found == null) callback(null, ErrorMessages.unknownError())
            else callback(buildInfo(found, this, false), ErrorMessages.noError)
        } catch (e: Exception) {
            callback(null, e.message ?: ErrorMessages.unknownError())
        }
    }

    companion object {
        /**
         * The keys of FileUtil.createMediaStoreFileInfo, with isDirectory, and size and date when
         * includeMetadata is set.
         */
        private fun buildInfo(document: DocumentFile, parent: AudioFile?, includeMetadata: Boolean): Map<String, Any?> {
            // A document without a name is listed with an empty name. fromDocument, by contrast,
            // rejects it.
            val name = document.name ?: ""
            val info = HashMap<String, Any?>()
            info[FileUtil.InfoKey.Source.value] = FileUtil.SourceType.MediaStore.value
            info[FileUtil.InfoKey.IsDirectory.value] = document.isDirectory
            info[FileUtil.InfoKey.IsPlaylist.value] = MediaFileFilter.isPlaylistName(name)
            info[FileUtil.InfoKey.Name.value] = name
            info[FileUtil.InfoKey.Path.value] = document.uri.toString()
            // Without a parent, both parent fields are empty strings rather than absent.
            info[FileUtil.InfoKey.ParentName.value] = parent?.name ?: ""
            info[FileUtil.InfoKey.ParentPath.value] = parent?.path ?: ""
            if (includeMetadata) {
                // Size is left out for folders. The date is formatted as ISO 8601 for both files
                // and folders.
                if (!document.isDirectory) info[FileUtil.InfoKey.Size.value] = document.length()
                info[FileUtil.InfoKey.LastModified.value] = TimeAndIdUtil.formatIso8601(Date(document.lastModified()))
            }
            return info
        }

        /**
         * The info of a document opened from outside (a shared or opened file). Null when the
         * document has no name, which means it cannot be read.
         */
        fun fromDocument(document: DocumentFile): Map<String, Any?>? {
            val name = document.name ?: return null
            val parent = document.parentFile
            return FileUtil.createMediaStoreFileInfo(name, document.uri, parent?.name, parent?.uri)
        }

        /**
         * Reads the tags of the file the info names: the stream is opened without float, async or
         * tempo only for that and released again. Any exception gives null.
         */
        fun readTags(fileInfo: Map<String, Any?>): Map<String, Any?>? {
            try {
                // A fresh instance is used, so this shares no handles with a file that is already
                // playing.
                val file = MediaStoreFile()
                file.populateFromInfo(fileInfo)
                file.openStream(false, false, false)
                val tags = file.tags
                file.releaseStreams()
                return tags
            } catch (e: Exception) {
                return null
            }
        }
    }
}
