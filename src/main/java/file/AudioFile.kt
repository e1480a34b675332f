/*
 * Wraps one file or folder from a storage source and ties it to BASS audio streams. Subclasses
 * supply listing, copying and stream opening. prepareAudio is expected to set sourceStream and
 * streamHandle, after which notifyAudioReady hands them to the registered callbacks on the main
 * thread. The tag map is read once per source stream and kept in metadataCache under stateLock,
 * while the stream handles and the ReplayGain DSP are guarded by cacheLock. releaseStreams frees
 * the streams and drops the tag cache, so tags read after it are collected again.
 */
package file

import android.media.MediaMetadataRetriever
import android.os.Handler
import android.os.Looper
import app.errors.ErrorMessages
import app.errors.ValueConverter
import app.tagcache.TagCacheForFileDiff
import app.tagcache.TagCacheForInsertion
import com.un4seen.bass.BASS
import com.un4seen.bass.BASS_FX
import file.FileUtil.SourceType
import library.LibraryManager
import me.tortalor.capricciolib.audio.AudioPlayer
import me.tortalor.capricciolib.audio.AudioSyncUtil.PrioritizeMode
import me.tortalor.capricciolib.audio.AudioTagKeys
import me.tortalor.capricciolib.audio.AudioTagKeys.TagKey
import tagcache.TagCacheManager
import java.io.InputStream
import java.io.OutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Date
import java.util.HashMap
import java.util.Timer
import java.util.TimerTask
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

abstract class AudioFile {

    var isDirectory: Boolean = false
    var isReady: Boolean = false

    var fileSize: Long? = null
    var lastModified: Date? = null

    /**
     * Handle of the stream the ReplayGain DSP is attached to. releaseStreams frees it before it
     * looks at sourceStream.
     */
    var streamHandle: Int = 0
    /**
     * Decoding stream that tags are read from. cacheSourceStream is compared with it to tell
     * whether metadataCache still describes the current stream.
     */
    var sourceStream: Int = 0
    var audioStartOffset: Double = 0.0
    var audioEndOffset: Double = 0.0

    var bufferedFraction: Double = 0.0
    /**
     * Handle returned by BASS_ChannelSetDSP, or zero when no volume DSP is attached to
     * streamHandle.
     */
    protected var dspHandle: Int = 0
    var metadataCache: Map<String, Any?>? = null
    /**
     * Value of sourceStream at the moment metadataCache was filled; zero marks the cache as empty.
     */
    var cacheSourceStream: Int = 0

    abstract val provider: FileCapabilities

    var fileType: SourceType = SourceType.Unknown
    var source: String = ""
    var name: String = ""
    var path: String = ""
    var fileId: String = ""
    var parentName: String = ""
    var parentPath: String = ""
    var parentFileId: String = ""

    // internal
    private val mainHandler = Handler(Looper.getMainLooper())

    var errorMessage = ErrorMessages.noError()

    /* -------------------- INTERNAL CALLBACKS -------------------- */
    interface AudioCallback {
        fun onAudioReady(sourceStream: Int, tempoStream: Int, error: String)
    }

    /**
     * Linear gain used by applyVolume. At exactly 1 the DSP returns without touching the samples.
     */
    protected var volume = 1f

    /**
     * cacheLock guards the stream handles and dspHandle, and stateLock guards metadataCache and
     * cacheSourceStream. Both releaseStreams and applyReplayGainMode take cacheLock first and
     * stateLock inside it, so the two locks are always taken in the same order.
     */
    val cacheLock = Any()
    val stateLock = Any()

    /* -------------------- CALLBACKS -------------------- */

    private val callbacks = mutableListOf<AudioCallback>()

    fun addCallback(callback: AudioCallback) {
        callbacks += callback
    }

    /**
     * Returns zero when there is no source stream or when BASS_FX cannot create the tempo stream,
     * so callers must check for zero before using the result.
     */
    open fun createTempoStream(sourceStream: Int): Int {
        if (sourceStream == 0) {
            return 0
        }

        // decoding tempo stream that frees its source stream when freed
        val stream = BASS_FX.BASS_FX_TempoCreate(sourceStream, 2162688)

        if (stream == 0) {
            return stream
        }

        // turn off the quick tempo algorithm
        BASS.BASS_ChannelSetAttribute(stream, 65554, 0f)

        return stream
    }



    /**
     * The fields are set on the calling thread before the post, so every callback already sees the
     * updated isReady and errorMessage. The callbacks themselves always run on the main looper.
     */
    fun notifyAudioReady(sourceStream: Int, tempoStream: Int, error: String = ErrorMessages.noError()) {
        errorMessage = error
        isReady = error == ErrorMessages.noError
        mainHandler.post {
            callbacks.forEach { it.onAudioReady(sourceStream, tempoStream, error) }
        }
    }

    /**
     * A missing key falls back to an empty string, false or 0.0. A value of the wrong type throws
     * ClassCastException, which is caught and printed. Fields assigned before that point keep
     * their new values, and the ones after it keep their old values.
     */
    open fun populateFromInfo(info: Map<String, Any?>) {
        try {
            name = info[FileUtil.InfoKey.Name.value] as String? ?: ""
            path = info[FileUtil.InfoKey.Path.value] as String? ?: ""
            fileId = info[FileUtil.InfoKey.FileId.value] as String? ?: ""
            parentName = info[FileUtil.InfoKey.ParentName.value] as String? ?: ""
            parentPath = info[FileUtil.InfoKey.ParentPath.value] as String? ?: ""
            parentFileId = info[FileUtil.InfoKey.ParentFileId.value] as String? ?: ""
            isDirectory = info[FileUtil.InfoKey.IsDirectory.value] as Boolean? ?: false
            audioStartOffset = info[FileUtil.InfoKey.AudioStartOffset.value] as Double? ?: 0.0
            audioEndOffset = info[FileUtil.InfoKey.AudioEndOffset.value] as Double? ?: 0.0
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /* -------------------- ABSTRACT API -------------------- */

    abstract fun openInputStream(callback: (InputStream?, Long, String?) -> Unit)

    abstract fun createRetriever(): MediaMetadataRetriever?

    abstract fun readParentInfo(callback: (Map<String, Any?>?, String?) -> Unit)

    abstract fun hasChild(name: String, callback: (Boolean, String?) -> Unit)

    abstract fun createFile(
        name: String,
        callback: (Map<String, Any?>?, OutputStream?, String?) -> Unit
    )

    abstract fun prepareAudio(useFloat: Boolean, asyncFile: Boolean = true, restorePosition: Boolean = true)

    abstract fun queryFiles(
        showDirectories: Boolean,
        showAudio: Boolean,
        showPlaylists: Boolean,
        showOther: Boolean,
        showHidden: Boolean,
        includeMetadata: Boolean,
        sortingTarget: FileUtil.SortTarget,
        sortingOrder: FileUtil.SortOrder,
        callback: (List<Map<String, Any?>>, String) -> Unit
    )

    abstract fun createDirectory(
        name: String,
        callback: (Map<String, Any?>?, String?) -> Unit
    )

    /**
     * Resetting the cache and then reading tags forces a fresh collection on the calling thread.
     * The background job then writes that result to the tag cache database.
     */
    open fun refreshAudioTags() {
        resetCache()
        tags

        GlobalScope.launch(Dispatchers.IO) {
            synchronized(stateLock) {
                if (metadataCache == null) return@launch

                // A cacheSourceStream of zero means the load ran with no source stream, so nothing is
                // written.
                if (cacheSourceStream == 0) return@launch

                // A different source stream means the streams changed after the load, so the
                // cached map no longer describes the current stream and nothing is written.
                if (sourceStream == cacheSourceStream) {
                    val tagChangedResult =
                            TagCacheForFileDiff(
                                    fileType.value,
                                    source,
                                    path,
                                    fileId,
                                    fileSize ?: 0L,
                                    lastModified ?: Date(0),
                            )
                    // Writing happens only when TagCacheManager reports a change for this file's
                    // type, source, path, id, size and modified date. A missing size counts as 0
                    // and a missing date as the epoch.
                    if (TagCacheManager.hasTagChanged(tagChangedResult)) {
                        // Tags without a title are never stored. A null result from parseTrack is
                        // turned into an exception, which is caught and printed.
                        if (metadataCache?.get(TagKey.Title.value) != null) {
                            try {
                                val song = LibraryManager.parseTrack(metadataCache!!)
                                if (song == null) {
                                    throw Exception("null song")
                                }
                                val tagCache =
                                        TagCacheForInsertion(
                                                fileType.value,
                                                source,
                                                // An empty key is stored as NULL, which the
                                                // unique indices let many rows share.
                                                path.ifEmpty { null },
                                                fileId.ifEmpty { null },
                                                name,
                                                fileSize ?: 0L,
                                                lastModified ?: Date(0),
                                                Date(),
                                                song.name,
                                                song.artistName,
                                                song.albumName,
                                                song.albumArtistName,
                                                song.genreName,
                                                song.discNo,
                                                song.trackNo,
                                                song.duration,
                                                song.artworkThumbnail,
                                        )
                                TagCacheManager.insertTag(tagCache)
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * With None, any attached DSP is removed. Any other mode computes a gain from the tags and
     * attaches a DSP only once; later calls just change volume. Nothing happens while streamHandle
     * is zero.
     */
    open fun applyReplayGainMode(replayGainMode: PrioritizeMode) {
        synchronized(cacheLock) {
            if (streamHandle == 0) return
            if (replayGainMode == PrioritizeMode.None) {
                if (dspHandle != 0) {
                    BASS.BASS_ChannelRemoveDSP(streamHandle, dspHandle)
                    dspHandle = 0
                }
            } else {
                val currentTags = tags
                var RPGAlbum: Double? = null
                if (currentTags.containsKey(TagKey.ReplayGainAlbumGain.value)) {
                    try {
                        val albumGain = (currentTags[TagKey.ReplayGainAlbumGain.value] as String?).orEmpty()
                        // The first run of digits, dots and minus signs is taken, so "-6.02 dB"
                        // yields "-6.02". A tag with no such run throws, and the catch leaves
                        // RPGAlbum null.
                        val albumGainDouble = Regex("([0-9.-]+)").find(albumGain)?.groupValues?.getOrNull(1) ?: throw Exception()
                        RPGAlbum = ValueConverter.toDouble(albumGainDouble)
                    } catch (e: Exception) {

                    }
                }
                var RPGTrack: Double? = null
                if (currentTags.containsKey(TagKey.ReplayGainTrackGain.value)) {
                    try {
                        val trackGain = (currentTags[TagKey.ReplayGainTrackGain.value] as String?).orEmpty()
                        val trackGainDouble = Regex("([0-9.-]+)").find(trackGain)?.groupValues?.getOrNull(1) ?: throw Exception()
                        RPGTrack = ValueConverter.toDouble(trackGainDouble)
                    } catch (e: Exception) {}
                }
                // Decibels become a linear factor through 10^(dB/20), so -6.02 dB gives about 0.5
                // and +3 dB about 1.41. The preferred gain is used first and the other one is the
                // fallback. If neither tag is usable, the factor stays 1.
                var value = 1.0
                if (replayGainMode == PrioritizeMode.PrioritizeAlbum) {
                    if (RPGAlbum != null) {
                        value *= Math.pow(10.0, RPGAlbum / 20.0)
                    } else if (RPGTrack != null) {
                        value *= Math.pow(10.0, RPGTrack / 20.0)
                    }
                } else if (replayGainMode == PrioritizeMode.PrioritizeTrack) {
                    if (RPGTrack != null) {
                        value *= Math.pow(10.0, RPGTrack / 20.0)
                    } else if (RPGAlbum != null) {
                        value *= Math.pow(10.0, RPGAlbum / 20.0)
                    }
                }

                // When a DSP already exists, setting volume is enough, because the DSP callback
                // reads this field each time it runs.
                volume = value.toFloat()
                if (dspHandle == 0) {
                    dspHandle =
                        BASS.BASS_ChannelSetDSP(
                            streamHandle,
                            BASS.DSPPROC { handle, channel, buffer, length, user ->
                                applyVolume(handle, channel, buffer, length, user)
                            },
                            0,
                            100
                        )
                }
            }
        }
    }

    /**
     * Scales each sample in place by volume. Float samples take 4 bytes and 16-bit samples take 2,
     * so length/4 or length/2 values are processed.
     */
    private fun applyVolume(handle: Int, channel: Int, buffer: ByteBuffer, length: Int, user: Any?) {
        if (volume == 1f) return

        buffer.order(ByteOrder.LITTLE_ENDIAN)

        if (AudioPlayer.useFloat) {
            val floatBuffer = buffer.asFloatBuffer()

            // Convert floatBuffer to a FloatArray if you want to process it
            val floatArray = FloatArray(length / 4)
            floatBuffer.get(floatArray)

            // Apply volume or any transformation to the float data
            for (i in floatArray.indices) {
                floatArray[i] *= volume
            }

            // Put back the modified float data
            floatBuffer.rewind()
            floatBuffer.put(floatArray)
        } else {
            val shortBuffer = buffer.asShortBuffer()

            // Convert shortBuffer to a ShortArray if you want to process it
            val shortArray = ShortArray(length / 2)
            shortBuffer.get(shortArray)

            // Apply volume or any transformation to the short data
            for (i in shortArray.indices) {
                // Integer samples are clamped to the 16-bit range: a sample of 20000 at volume 2
                // gives 40000, which is stored as 32767.
                shortArray[i] = (shortArray[i] * volume).toInt().coerceIn(-32768, 32767).toShort()
            }

            // Put back the modified short data
            shortBuffer.rewind()
            shortBuffer.put(shortArray)
        }
    }

    /**
     * The result is a copy, so callers may change it without touching metadataCache. The cache
     * counts only while cacheSourceStream equals sourceStream.
     */
    open val tags: MutableMap<String, Any?>
        get() {
                synchronized(stateLock) {
                    if (metadataCache != null && sourceStream == cacheSourceStream) {
                        return metadataCache!!.toMutableMap()
                    }
                    // On a cache miss the tags are collected from the current source stream and
                    // the retriever. A null result is stored as well, so this call returns an
                    // empty map and the next call collects again.
                    val info =
                            AudioTagKeys.collectTags(
                                    name = name,
                                    parentName = parentName,
                                    channel = sourceStream,
                                    encoding = StorageManager.getTagEncoding(),
                                    retriever = createRetriever()
                            )
                    metadataCache = info
                    cacheSourceStream = sourceStream
                    return info?.toMutableMap() ?: HashMap()
                }
        }

    companion object {
        const val KIND = "File"
        /**
         * 2 MiB, that is 2,097,152 bytes.
         */
        val bufferSize: Int = 2 * 1024 * 1024

        /**
         * The flags every source stream is opened with. It is a decoding stream, because the tempo
         * stream and the mixer pull its data; callers add BASS_ASYNCFILE and BASS_SAMPLE_FLOAT.
         */
        fun baseStreamFlags(): Int = 0x200000 // BASS_STREAM_DECODE
    }

    /**
     * The error is passed on in both branches, so a caller can receive a parent file together with
     * a message.
     */
    open fun loadParent(result: (AudioFile?, String?) -> Unit) {
        readParentInfo { metadata, error ->
            when {
                metadata == null -> {
                    result(null, error)
                }
                else -> {
                    val file = FileUtil.createFileFromInfo(metadata)
                    result(file, error)
                }
            }
        }
    }

    abstract fun copyTo(
        destination: AudioFile,
        result: (String?) -> Unit
    )
    abstract fun moveFileTo(destination: AudioFile, result: (String?) -> Unit)

    abstract fun deleteFile(result: (String?) -> Unit)

    /**
     * When streamHandle is set, only that handle is freed and sourceStream is just zeroed, relying
     * on that stream to free its source. sourceStream is freed directly only when no streamHandle
     * exists.
     */
    open fun releaseStreams() {
        synchronized(cacheLock) {
            if (streamHandle != 0) {
                BASS.BASS_StreamFree(streamHandle)
                streamHandle = 0
                sourceStream = 0
            }
            if (sourceStream != 0) {
                BASS.BASS_StreamFree(sourceStream)
                sourceStream = 0
            }
            // The DSP went with the freed stream, so the next stream gets its own.
            dspHandle = 0
            resetCache()
        }
    }

    /**
     * After this, the next tags read collects again, and refreshAudioTags stops at its zero check
     * until the cache is filled.
     */
    open fun resetCache() = synchronized(stateLock) {
        metadataCache = null
        cacheSourceStream = 0
    }

    /**
     * Each call starts a new Timer whose thread runs releaseStreams once after delayMs and then
     * ends. The timer is not kept, so the release cannot be called off here.
     */
    fun scheduleRelease(delayMs: Int) {
        val timer = java.util.Timer()
        timer.schedule(
                object : TimerTask() {
                    override fun run() {
                        // releaseStreams takes cacheLock, so it waits for any ReplayGain change
                        // that is still running. The cancel that follows ends the timer's thread.
                        releaseStreams()
                        timer.cancel()
                    }
                },
                delayMs.toLong()
        )
    }

    /* -------------------- RENAME -------------------- */

    abstract fun renameFile(newName: String, callback: (String?) -> Unit)

    abstract fun findChild(name: String, callback: (Map<String, Any?>?, String?) -> Unit)

}
