/*
 * Represents an audio file on local storage by opening it as BASS streams and building file-info
 * maps for directory listings, while the write, copy, move, parent and raw-stream operations
 * report not-supported through their callbacks. prepareAudio runs openStream under cacheLock,
 * refreshes tags only on success and then notifies with the handles and result. queryFiles lists a
 * directory in two filtered passes, maps each entry with buildMetadata and passes both lists to
 * FileUtil for sorting.
 */
package file

import android.media.MediaMetadataRetriever
import app.errors.ErrorMessages
import app.errors.TimeAndIdUtil
import com.un4seen.bass.BASS
import me.tortalor.capricciolib.audio.AudioSyncUtil
import me.tortalor.capricciolib.audio.AudioTagKeys
import java.io.File
import java.io.FileNotFoundException
import java.io.InputStream
import java.io.OutputStream
import java.util.Date

class LocalFile : AudioFile() {
    init {
        fileType = FileUtil.SourceType.Local
    }

    override val provider: FileCapabilities
        get() = FileCapabilities(false, false)

    /**
     * Answers at once through the callback with no stream, a length of 0 and the not-supported
     * message; the other callback-style overrides here follow the same pattern with their own
     * empty values.
     */
    override fun openInputStream(result: (InputStream?, Long, String?) -> Unit) {
        result.invoke(null, 0L, ErrorMessages.notSupported())
    }

    /**
     * The retriever is created from path alone.
     */
    override fun createRetriever(): MediaMetadataRetriever? {
        return AudioTagKeys.createRetrieverFromPath(path)
    }

    override fun readParentInfo(result: (Map<String, Any?>?, String?) -> Unit) {
        result.invoke(null, ErrorMessages.notSupported())
    }

    override fun hasChild(fileName: String, result: (Boolean, String?) -> Unit) {
        result.invoke(false, ErrorMessages.notSupported())
    }

    override fun copyTo(destBaseFile: AudioFile, result: (String?) -> Unit) {
        result.invoke(ErrorMessages.notSupported())
    }

    /**
     * Tags are refreshed only after a successful open, but notifyAudioReady is called either way
     * with the result string.
     */
    override fun prepareAudio(useFloat: Boolean, asyncFile: Boolean, restorePosition: Boolean) {
        val result = openStream(useFloat, asyncFile, restorePosition)
        if (result == ErrorMessages.success()) {
            refreshAudioTags()
        }
        // On failure both handles are still 0, because openStream only assigns them on success and
        // returns early when either is already set.
        notifyAudioReady(sourceStream, streamHandle, result)
    }

    override fun renameFile(fileName: String, result: (String?) -> Unit) {
        result.invoke(ErrorMessages.notSupported())
    }

    override fun moveFileTo(destBaseFile: AudioFile, result: (String?) -> Unit) {
        result.invoke(ErrorMessages.notSupported())
    }

    override fun createFile(
        fileName: String,
        result: (Map<String, Any?>?, OutputStream?, String?) -> Unit
    ) {
        result.invoke(null, null, ErrorMessages.notSupported())
    }

    override fun createDirectory(directoryName: String, result: (Map<String, Any?>?, String?) -> Unit) {
        result.invoke(null, ErrorMessages.notSupported())
    }

    /**
     * Holds cacheLock so concurrent calls cannot create two streams. If sourceStream or streamHandle
     * is already non-zero, returns success without reopening.
     */
    fun openStream(useFloat: Boolean, asyncFile: Boolean, restorePosition: Boolean): String {
        synchronized(this.cacheLock) {
            if (this.sourceStream != 0 || this.streamHandle != 0) {
                return ErrorMessages.success()
            } else {
                var stream = 0
                // Flags start from baseStreamFlags and gain bits as requested, e.g. asyncFile=true
                // with useFloat=false adds only BASS_ASYNCFILE.
                var flags = baseStreamFlags()
                // BASS_ASYNCFILE
                if (asyncFile) {
                    flags = flags or BASS.BASS_ASYNCFILE
                }

                // BASS_SAMPLE_FLOAT
                if (useFloat) {
                    flags = flags or BASS.BASS_SAMPLE_FLOAT
                }

                AudioSyncUtil.detectFormat(this.path)
                // Offset 0 and length 0 open the whole file from its start; a 0 return means BASS
                // failed, and its error code becomes the result in the else branch.
                stream = BASS.BASS_StreamCreateFile(this.path, 0L, 0L, flags)
                if (stream != 0) {
                    var output = 0
                    // Seeking and tempo-stream creation happen only with restorePosition, so with
                    // it false streamHandle ends as 0 while sourceStream holds the opened stream,
                    // as in readMetadata.
                    if (stream != 0 && restorePosition) {
                        // audioStartOffset is in seconds and BASS converts it to this stream's
                        // byte position before seeking; 0 or less leaves the stream at its start.
                        if (this.audioStartOffset > 0.0) {
                            BASS.BASS_ChannelSetPosition(
                                stream,
                                BASS.BASS_ChannelSeconds2Bytes(stream, this.audioStartOffset),
                                0
                            )
                        }

                        output = createTempoStream(stream)
                    }

                    // Size and modification time are read only after the stream opened; if this
                    // block throws, the error is only logged and the open still returns success.
                    try {
                        val localFile = File(this.path)
                        if (!localFile.exists()) {
                            throw FileNotFoundException()
                        }

                        this.fileSize = localFile.length()
                        this.lastModified = Date(localFile.lastModified())
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                    // sourceStream keeps the source stream and streamHandle the tempo stream made from
                    // it.
                    this.sourceStream = stream
                    this.streamHandle = output
                    this.bufferedFraction = 1.0
                    return ErrorMessages.success()
                } else {
                    return ErrorMessages.bassError(BASS.BASS_ErrorGetCode())
                }
            }
        }
    }

    override fun deleteFile(result: (String?) -> Unit) {
        result.invoke(ErrorMessages.notSupported())
    }

    override fun findChild(fileName: String, result: (Map<String, Any?>?, String?) -> Unit) {
        result.invoke(null, ErrorMessages.notSupported())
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
        result: (List<Map<String, Any?>>, String) -> Unit
    ) {
        val items: List<Map<String, Any?>>
        val error: String
        // A non-directory yields an empty list with the not-a-directory message and no file system
        // listing.
        if (!this.isDirectory) {
            items = ArrayList<Map<String, Any?>>()
            error = ErrorMessages.notADirectory()
        } else {
            val childFolders = ArrayList<Map<String, Any?>>()
            val childTracks = ArrayList<Map<String, Any?>>()
            val directory = File(this.path)
            if (showDirectories) {
                // This filter accepts only directories and the second pass's filter rejects them,
                // so each entry lands in at most one list; a null from listFiles leaves that list
                // empty.
                val folderEntries: Array<File>? = directory.listFiles(MediaFileFilter(true, false, false, false, showHidden))
                if (folderEntries != null) {
                    val entries: Array<File> = folderEntries
                    val count = folderEntries.size

                    for (index in 0..<count) {
                        val folderEntry = entries[index]
                        if (showHidden || !folderEntry.isHidden) {
                            val info = LocalFileFactory.buildMetadata(folderEntry, includeMetadata)
                            // Only an empty map is dropped; a map cut short by an exception inside
                            // buildMetadata is still added.
                            if (!info.isEmpty()) {
                                childFolders.add(info)
                            }
                        }
                    }
                }
            }

            if (showAudio || showPlaylists || showOther) {
                val trackEntries: Array<File>? = directory.listFiles(MediaFileFilter(false, showAudio, showPlaylists, showOther, showHidden))
                if (trackEntries != null) {
                    val entries = trackEntries
                    val count = trackEntries.size

                    for (index in 0..<count) {
                        val entry = entries[index]
                        if (showHidden || !entry.isHidden) {
                            val metadata = LocalFileFactory.buildMetadata(entry, includeMetadata)
                            if (!metadata.isEmpty()) {
                                childTracks.add(metadata)
                            }
                        }
                    }
                }
            }

            // Folders and tracks stay in separate lists until this call, which also receives the
            // requested sort target and order.
            items = FileUtil.sortAndMergeFiles(childFolders, childTracks, sortingTarget, sortingOrder)
            error = ErrorMessages.success()
        }

        // The callback runs once, on the calling thread, before queryFiles returns.
        result.invoke(items, error)
    }

    companion object LocalFileFactory {
        private val sourceName = "LocalFile"

        /**
         * Returns null when nothing exists at path; otherwise the instance is filled from a map
         * built without Size or LastModified.
         */
        fun fromPath(path: String): LocalFile? {
            val target = File(path)
            if (!target.exists()) {
                return null
            } else {
                val entry = LocalFile()
                entry.populateFromInfo(buildMetadata(target, false))
                return entry
            }
        }

        /**
         * Opens a throwaway instance with no float, async or position restore, takes its tags and
         * releases its streams; openStream reports failure by result string rather than by
         * throwing, so tags is returned even then, and null comes only from an exception.
         */
        fun readMetadata(javaFile: File): MutableMap<String, Any?>? {
            try {
                val file = LocalFile()
                file.populateFromInfo(buildMetadata(javaFile, false))
                file.openStream(false, false, false)
                val tags = file.tags
                file.releaseStreams()
                return tags
            } catch (e: Exception) {
                return null
            }
        }

        /**
         * A null file gives an empty map; if a call throws midway, the keys written before it stay
         * in the returned map.
         */
        fun buildMetadata(file: File?, includeMetadata: Boolean): MutableMap<String, Any?> {
            val output = HashMap<String, Any?>()
            if (file == null) {
                return output
            } else {
                try {
                    output.put(FileUtil.InfoKey.Source.value, FileUtil.SourceType.Local.value)
                    output.put(FileUtil.InfoKey.IsDirectory.value, file.isDirectory)
                    // This playlist check uses the name as is, so it matches case-sensitively,
                    // e.g. mix.cue counts and MIX.CUE does not.
                    output.put(FileUtil.InfoKey.IsPlaylist.value, MediaFileFilter.isPlaylistName(file.name))
                    output.put(FileUtil.InfoKey.Name.value, file.name)
                    output.put(FileUtil.InfoKey.Path.value, file.absolutePath)
                    val parent = file.parentFile
                    // A file with no parent, such as the file system root, gets no ParentName or
                    // ParentPath keys.
                    if (parent != null) {
                        output.put(FileUtil.InfoKey.ParentName.value, parent.name)
                        output.put(FileUtil.InfoKey.ParentPath.value, parent.absolutePath)
                    }

                    if (includeMetadata) {
                        // With includeMetadata, files get Size in bytes while directories get
                        // none, and both get LastModified as an ISO 8601 string, which
                        // DateComparator compares as text.
                        if (!file.isDirectory) {
                            output.put(FileUtil.InfoKey.Size.value, file.length())
                        }
                        output.put(FileUtil.InfoKey.LastModified.value, TimeAndIdUtil.formatIso8601(Date(file.lastModified())))
                    }
                } catch (exception: Exception) {
                    exception.printStackTrace()
                }

                return output
            }
        }
    }
}
