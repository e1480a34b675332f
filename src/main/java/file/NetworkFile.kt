/*
 * Plays an audio file held in cloud storage and lists its folder; every other file operation is
 * refused. prepareAudio first looks for a cached local copy and plays it through
 * finishPreparedMedia. Otherwise it has the storage handler download the file and runs
 * prepareAudioInternal on an IO coroutine. That method reads the download in chunks into an okio
 * Buffer, creates a BASS push stream once enough data is buffered, feeds the buffered bytes to it,
 * and writes those same bytes to a cache file. releaseStreams sets closed under lock, which ends
 * any running download on its next chunk.
 */
package file

import okio.Buffer
import okio.BufferedSource
import android.media.MediaMetadataRetriever
import android.util.Log
import cache.FileCacheManager
import cloud.CloudStorageSupport
import com.un4seen.bass.BASS
import app.errors.ErrorMessages
import file.FileUtil.InfoKey
import file.FileUtil.SortOrder
import file.FileUtil.SortTarget
import file.FileUtil.SourceType
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import me.tortalor.capricciolib.audio.AudioPlayer
import me.tortalor.capricciolib.audio.AudioTagKeys
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.nio.ByteBuffer
import java.util.concurrent.CountDownLatch
import kotlin.math.max

class NetworkFile: AudioFile()
{
    /**
     * Reports that this file type can neither create nor delete files.
     */
    override val provider get() = FileCapabilities(canCreateFile = false, canDelete = false)

    /**
     * Set only by releaseStreams and never cleared here, so a released file starts no download and
     * stops any download already running.
     */
    private var closed = false
    /**
     * Downloaded bytes that have not yet been handed to BASS; bytes are skipped from the front
     * once BASS accepts them.
     */
    private var buffer: Buffer? = null
    /**
     * Peek cursor over buffer that fileProcs reads from; each length or seek callback replaces it,
     * so reading never removes bytes from buffer.
     */
    private var readSource: BufferedSource? = null
    /**
     * Position of readSource in the file, counted from the start of buffer; createBassStream
     * copies it into bytesPlayed.
     */
    private var readOffset = 0L
    /**
     * Size reported by the storage download; a negative value is treated as unknown until the
     * download ends.
     */
    private var downloadSize = 0L
    private var bytesBuffered = 0L
    /**
     * Bytes from the start of the file that BASS has taken, whether read through fileProcs while
     * the stream was created or pushed afterwards; the cache file gets exactly these bytes.
     */
    private var bytesPlayed = 0L
    /**
     * Buffered count at the last failed stream attempt, rounded down to 512 KiB; the next attempt
     * needs 512 KiB more than this.
     */
    private var lastPrepareAudioBytesRead = 0L
    /**
     * Local cached copy; when it exists, retrievers and playback are taken from it instead of the
     * download.
     */
    private var cachedFile: LocalFile? = null
    /**
     * Guards buffer, readSource, the offsets and closed between the download coroutine and
     * releaseStreams.
     */
    private var lock = Object()

    /**
     * Callbacks BASS uses to read the start of the file while createBassStream builds the push
     * stream; all of them read through peeks, so buffer keeps its data.
     */
    private var fileProcs: BASS.BASS_FILEPROCS = object : BASS.BASS_FILEPROCS {
        // Restarts reading at the beginning of buffer. An unknown (negative) size is reported as
        // 0.
        override fun FILELENPROC(user: Any?): Long {
            readSource?.close()
            readSource = buffer?.peek()
            readOffset = 0L
            return if (downloadSize < 0) 0 else downloadSize
        }

        // Moves to offset by skipping on a fresh peek of buffer. Skipping past the bytes buffered
        // so far throws, and the seek reports failure.
        override fun FILESEEKPROC(offset: Long, user: Any?): Boolean {
            val newSource = buffer?.peek()
            if (newSource != null) {
                readSource?.close()
                readSource = newSource

                try {
                    readSource?.skip(offset)
                } catch (e: Exception) {
                    return false
                }

                readOffset = offset
                return true
            }

            return false
        }

        // Fills the given ByteBuffer from the peek cursor and advances readOffset; -1 marks the
        // end of the buffered bytes or a missing cursor.
        override fun FILEREADPROC(buffer: ByteBuffer, length: Int, user: Any?): Int {
            return readSource?.let {
                val bytesRead = it.read(buffer)

                if (bytesRead < 0) return -1
                readOffset += bytesRead

                bytesRead
            } ?: return -1
        }

        override fun FILECLOSEPROC(user: Any?) {
            readSource?.close()
            readSource = null
        }
    }

    /**
     * Blocks the calling thread until an IO coroutine has looked up the cache path; returns null
     * when no cached copy exists.
     */
    override fun createRetriever(): MediaMetadataRetriever? {
        cachedFile?.let { return it.createRetriever() }
        val latch = CountDownLatch(1)
        var metadataRetriever: MediaMetadataRetriever? = null

        GlobalScope.launch(Dispatchers.IO) {
            val file = FileCacheManager.getCachedFilePath(fileType, source, path, fileId)

            if (file != null)
                metadataRetriever = AudioTagKeys.createRetrieverFromPath(file)

            latch.countDown()
        }

        // The retriever written in the coroutine is read only after countDown, so the result is
        // set before it is returned.
        latch.await()
        return metadataRetriever
    }

    override fun prepareAudio(useFloat: Boolean, asyncFile: Boolean, restorePosition: Boolean)
    {
        // If stream handles already exist, they are reported again and no new download starts.
        synchronized(cacheLock)
        {
            if (sourceStream != 0 || streamHandle != 0)
            {
                notifyAudioReady(sourceStream, streamHandle)
                return
            }
        }

        // Cache lookup and download run on an IO coroutine, so prepareAudio returns before the
        // audio is ready and reports through notifyAudioReady.
        GlobalScope.launch(Dispatchers.IO) {
            val file = FileCacheManager.getCachedFilePath(fileType, source, path, fileId)

            if (file != null)
                cachedFile = LocalFile.fromPath(file)

            if (cachedFile != null) finishPreparedMedia(useFloat, asyncFile, restorePosition)
            else
            {
                // Types that the cloud support cannot play fail before any storage handler is
                // asked for.
                if (!CloudStorageSupport.canPlay(fileType))
                {
                    notifyAudioReady(0, 0, ErrorMessages.notSupported())
                    return@launch
                }

                try
                {
                    val storage = StorageManager.getHandler(fileType, source)

                    if (storage != null)
                    {
                        // A file released before its download begins never opens the download.
                        synchronized(lock) {
                            if (closed) return@launch
                        }

                        // The download callback hands off to a new IO coroutine, so the blocking
                        // read loop does not run on the storage handler's callback thread.
                        storage.downloadFile(path, fileId)
                        { inputStream, size, lastModified, error ->
                            this@NetworkFile.lastModified = lastModified

                            GlobalScope.launch(Dispatchers.IO) {
                                prepareAudioInternal(useFloat, asyncFile, restorePosition, inputStream, size, error)
                            }
                        }
                    }
                    else notifyAudioReady(0, 0, ErrorMessages.storageUnavailable())
                }
                catch(e: Exception)
                {
                    notifyAudioReady(0, 0, ErrorMessages.storageUnavailable())
                }
            }
        }
    }

    /**
     * Gives the caller the raw download as an InputStream together with its size; lastModified is
     * dropped here.
     */
    override fun openInputStream(result: (InputStream?, Long, String?) -> Unit)
    {
        try
        {
            val storage = StorageManager.getHandler(fileType, source)
            if (storage == null)
            {
                result(null, 0, ErrorMessages.storageUnavailable())
                return
            }

            if (CloudStorageSupport.canOpenStream(fileType))
            {
                GlobalScope.launch(Dispatchers.IO) {
                    storage.downloadFile(path, fileId) { inputStream, size, _, error ->
                        result(inputStream?.inputStream(), size, error)
                    }
                }
            }
            else result(null, 0, ErrorMessages.notSupported())
        }
        catch (e: Exception)
        {
            // A thrown exception is reported by its message, or by a generic error when it has
            // none.
            result(null, 0, e.message ?: ErrorMessages.unknownError())
        }
    }

    override fun queryFiles(includeFiles: Boolean, includeDirectories: Boolean, includeHidden: Boolean, recursive: Boolean, includeReadable: Boolean, includeWritable: Boolean, sortingTarget: SortTarget, sortingOrder: SortOrder, result: (List<Map<String, Any?>>, String) -> Unit)
    {
        // Only directories can be listed; anything else gets an empty list and an error.
        if (!isDirectory)
        {
            result(ArrayList(), ErrorMessages.notADirectory())
            return
        }

        val storage = StorageManager.getHandler(fileType, source)
        if (storage != null)
        {
            // includeReadable is not passed on; a fixed false takes its place in the listFiles
            // call.
            if (CloudStorageSupport.canListFiles(fileType))
            {
                // Hidden entries are never listed here, whatever the caller asks for.
                storage.listFiles(name, path, fileId, includeFiles, includeDirectories, includeHidden, recursive,
                    false, includeWritable, sortingTarget, sortingOrder)
                { list, error ->
                    result(list, error)
                }
            }
            else result(ArrayList(), ErrorMessages.notSupported())
        }
        else result(ArrayList(), ErrorMessages.storageUnavailable())
    }

    /**
     * This and each of the following operations answer at once with an operation-not-supported
     * error and touch no storage.
     */
    override fun hasChild(fileName: String, result: (Boolean, String?) -> Unit)
    {
        result(false, ErrorMessages.operationNotSupported())
    }

    override fun moveFileTo(destBaseFile: AudioFile, result: (String?) -> Unit)
    {
        result(ErrorMessages.operationNotSupported())
    }

    override fun copyTo(destBaseFile: AudioFile, result: (String?) -> Unit)
    {
        result(ErrorMessages.operationNotSupported())
    }

    override fun deleteFile(result: (String?) -> Unit)
    {
        result(ErrorMessages.operationNotSupported())
    }

    override fun renameFile(fileName: String, result: (String?) -> Unit)
    {
        result(ErrorMessages.operationNotSupported())
    }

    override fun createDirectory(directoryName: String, result: (Map<String, Any?>?, String?) -> Unit)
    {
        result(null, ErrorMessages.operationNotSupported())
    }

    override fun findChild(fileName: String, result: (Map<String, Any?>?, String?) -> Unit)
    {
        result(null, ErrorMessages.operationNotSupported())
    }

    override fun readParentInfo(result: (Map<String, Any?>?, String?) -> Unit)
    {
        result(null, ErrorMessages.operationNotSupported())
    }

    override fun createFile(fileName: String, result: (Map<String, Any?>?, OutputStream?, String?) -> Unit)
    {
        result(null, null, ErrorMessages.operationNotSupported())
    }

    override fun populateFromInfo(info: Map<String, Any?>)
    {
        super.populateFromInfo(info)

        // A missing or unrecognised source value becomes SourceType.Unknown, and a missing
        // identifier becomes an empty string.
        fileType = SourceType.fromValue(info[InfoKey.Source.value] as String? ?: "") ?: SourceType.Unknown
        source = info[InfoKey.SourceIdentifier.value] as String? ?: ""
    }

    /**
     * Closes the download buffers under lock and marks the file closed; a download loop in
     * progress sees closed on its next chunk, closes its source and deletes its partial cache
     * file.
     */
    override fun releaseStreams()
    {
        super.releaseStreams()

        synchronized(lock)
        {
            // Errors while closing are ignored, so the fields are still cleared and closed is
            // still set.
            try
            {
                readSource?.close()
                buffer?.close()
            }
            catch (ignored: Exception) {}

            readSource = null
            buffer = null
            closed = true
            cachedFile?.releaseStreams()
        }
    }

    /**
     * Reads the download into buffer, starts playback from it as early as possible, and saves the
     * bytes to the cache. When no push stream can be made, it caches the whole file and plays that
     * copy instead.
     */
    private fun prepareAudioInternal(useFloat: Boolean, asyncFile: Boolean, restorePosition: Boolean, bufferedSource: BufferedSource?, size: Long, errorMessage: String?)
    {
        var outputStream: FileOutputStream? = null
        var shouldPlay = false
        var readSize = -1L

        synchronized(lock) {
            if (closed)
            {
                bufferedSource?.close()
                return
            }
        }

        // A storage error is only acted on when non-empty; a null or empty error continues with
        // the stream.
        if (errorMessage?.isNotEmpty() == true)
        {
            Log.e(TAG, errorMessage)
            notifyAudioReady(0, 0, errorMessage)
            return
        }

        if (bufferedSource == null)
        {
            notifyAudioReady(0, 0, ErrorMessages.unknownError())
            return
        }

        // Drops the buffered data and the download, and deletes any partial cache file.
        fun dropDownload()
        {
            synchronized(lock) {
                readSource?.close()
                buffer?.close()
                readSource = null
                buffer = null
                if (outputStream != null)
                {
                    outputStream!!.close()
                    FileCacheManager.deleteCachedFile(fileType, source, path, fileId)
                }
            }
            bufferedSource.close()
        }

        // Resets the counters for this download; bytesPlayed is left as it is and is set by
        // createBassStream.
        synchronized(lock)
        {
            buffer = Buffer()
            downloadSize = size
            bytesBuffered = 0
            lastPrepareAudioBytesRead = 0
            bufferedFraction = 0.0
        }

        try
        {
            do
            {
                // Each pass reads at most 32768 bytes under lock, so releaseStreams cannot close
                // buffer in the middle of a read; -1 from the source ends the loop.
                synchronized(lock) {
                    if (closed)
                    {
                        bufferedSource.close()
                        if (outputStream != null)
                        {
                            outputStream!!.close()
                            FileCacheManager.deleteCachedFile(fileType, source, path, fileId)
                        }
                        return
                    }
                    val dataBuffer = buffer

                    readSize = if (dataBuffer != null)
                    {
                        bufferedSource.read(dataBuffer, 32768).apply { if (this >= 0) { dataBuffer.emitCompleteSegments(); bytesBuffered += this } }
                    }
                    else -1L
                }

                if (readSize >= 0)
                {
                    // While no stream exists, creation is tried at each 512 KiB step. For example,
                    // after a failure at 600 KiB the next try needs at least 1024 KiB. After
                    // success lastPrepareAudioBytesRead no longer changes, so every later chunk
                    // passes this test and is pushed.
                    if (lastPrepareAudioBytesRead + 512 * 1024 <= bytesBuffered)
                    {
                        // The downloaded fraction. max(..., 1.0) avoids
                        // dividing by zero. A negative (unknown) size divides by 1 and is capped,
                        // so it shows 1.0 at once.
                        synchronized(lock) { bufferedFraction = (bytesBuffered / max(downloadSize.toDouble(), 1.0)).coerceAtMost(1.0) }

                        if (!shouldPlay)
                        {
                            if (createBassStream(useFloat, asyncFile, restorePosition))
                            {
                                synchronized(lock) {
                                    // A cache file is only made when the size is known and
                                    // positive, and only once.
                                    if (downloadSize > 0 && outputStream == null)
                                    {
                                        val tempFile = FileCacheManager.createCacheFilePath(fileType, source, name, path, fileId, downloadSize, false)
                                        if (tempFile != null) outputStream = FileOutputStream(File(tempFile))
                                    }
                                    // Bytes that BASS read through fileProcs during creation are
                                    // written to the cache and dropped from buffer. For example,
                                    // if BASS read 40000 bytes, those 40000 go to the cache and
                                    // buffer then starts at byte 40000, where pushing continues.
                                    outputStream?.let { stream -> buffer?.peek()?.use { stream.write(it.readByteArray(), 0, bytesPlayed.toInt()) } }
                                    buffer?.skip(bytesPlayed)
                                }

                                shouldPlay = true
                            }
                            else
                            {
                                Log.e(TAG, "lastPrepareAudioBytesRead: $lastPrepareAudioBytesRead")
                                // Rounds the buffered count down to 512 KiB; 1,300,000 bytes gives
                                // 1,048,576.
                                lastPrepareAudioBytesRead = (bytesBuffered / (512 * 1024)) * (512 * 1024)

                                // More than 128 MiB buffered with no stream made ends the download
                                // with a file-too-large error.
                                if (bytesBuffered > 128 * 1024 * 1024)
                                {
                                    notifyAudioReady(0, 0, ErrorMessages.fileTooLarge())
                                    dropDownload()
                                    return
                                }
                            }
                        }

                        // Pushes everything buffered. BASS may take fewer bytes; only the accepted
                        // count goes to the cache and is skipped, and the rest is offered again
                        // after the next chunk.
                        if (shouldPlay)
                        {
                            synchronized(lock) {
                                buffer?.peek()?.use { source ->
                                    val byteArray = source.readByteArray()

                                    if (byteArray.isNotEmpty())
                                        synchronized(cacheLock) {
                                            val numBytesPlayed = BASS.BASS_StreamPutFileData(sourceStream, ByteBuffer.wrap(byteArray), byteArray.size)

                                            if (numBytesPlayed > 0) {
                                                outputStream?.write(byteArray, 0, numBytesPlayed)
                                                buffer?.skip(numBytesPlayed.toLong())
                                                bytesPlayed += numBytesPlayed.toLong()
                                            }
                                        }
                                }
                            }
                        }
                    }
                }
            } while (readSize >= 0)

            // Once the download ends, an unknown size becomes the number of bytes actually read,
            // which lets createBassStream run.
            synchronized(lock)
            {
                buffer?.flush()
                bufferedFraction = 1.0
                if (downloadSize < 0) downloadSize = bytesBuffered
            }

            // No stream was made during the download, for example when the file is smaller than
            // 512 KiB and the threshold was never reached, so creation is tried once with the
            // whole file buffered.
            if (!shouldPlay)
            {
                if (createBassStream(useFloat, asyncFile, restorePosition))
                {
                    synchronized(lock) {
                        if (downloadSize > 0 && outputStream == null)
                        {
                            val tempFile = FileCacheManager.createCacheFilePath(fileType, source, name, path, fileId, downloadSize, false)
                            if (tempFile != null) outputStream = FileOutputStream(File(tempFile))
                        }
                        outputStream?.let { stream -> buffer?.peek()?.use { stream.write(it.readByteArray(), 0, bytesPlayed.toInt()) } }
                        buffer?.skip(bytesPlayed)
                    }

                    shouldPlay = true
                }
                else
                {
                    // Fallback when no push stream can be made: the whole buffer is written to a
                    // cache file created with the last flag set, and that local copy is played.
                    synchronized(lock) {
                        if (downloadSize > 0 && outputStream == null)
                        {
                            val tempFile = FileCacheManager.createCacheFilePath(fileType, source, name, path, fileId, downloadSize, true)
                            if (tempFile != null) outputStream = FileOutputStream(File(tempFile))
                        }

                        outputStream?.let { stream -> buffer?.peek()?.use { source ->
                            val byteArray = source.readByteArray()

                            if (byteArray.isNotEmpty())
                                stream.write(byteArray)
                        } }

                        outputStream?.close()
                        readSource?.close()
                        buffer?.close()
                        readSource = null
                        buffer = null
                    }

                    bufferedSource.close()
                    // The path is looked up again, so a cache file that was never created, or a
                    // size that stayed unknown, leads to the cache-failed error below.
                    val tempFile = FileCacheManager.getCachedFilePath(fileType, source, path, fileId)
                    if (tempFile != null) cachedFile = LocalFile.fromPath(tempFile)

                    if (cachedFile != null)
                    {
                        finishPreparedMedia(useFloat, asyncFile, restorePosition)
                        return
                    }
                    else
                    {
                        FileCacheManager.deleteCachedFile(fileType, source, path, fileId)
                        notifyAudioReady(0, 0, ErrorMessages.cacheFailed())
                        return
                    }
                }
            }

            // Drains what is left of buffer into the stream after the download ends.
            if (shouldPlay)
            {
                synchronized(lock) {
                    // Counts non-empty push attempts; after the first one each attempt waits 30
                    // ms, so the loop stops after 100 attempts, about 3 seconds of waiting, even
                    // if BASS stops taking data.
                    var remainTries = 0

                    // Push the rest of the downloaded data into the stream
                    while (bytesPlayed < bytesBuffered && remainTries < 100)
                    {
                        val peeked = buffer?.peek()

                        peeked?.readByteArray()?.apply {
                            if (isNotEmpty())
                                synchronized(cacheLock) {
                                    val numBytesPlayed = BASS.BASS_StreamPutFileData(sourceStream, ByteBuffer.wrap(this), this.size)

                                    if (numBytesPlayed > 0) {
                                        outputStream?.write(this, 0, numBytesPlayed)
                                        buffer?.skip(numBytesPlayed.toLong())
                                        bytesPlayed += numBytesPlayed.toLong()
                                    }

                                    if (remainTries > 0)
                                        Thread.sleep(30)

                                    remainTries++
                                }
                        }

                        peeked?.close()
                    }

                    // Signal the end of the data
                    synchronized(cacheLock) { BASS.BASS_StreamPutFileData(sourceStream, ByteBuffer.allocate(1), 0) }
                }
            }

            // Frees the buffer and closes the cache file on every path that gets here, whether or
            // not a stream was made.
            synchronized(lock)
            {
                readSource?.close()
                buffer?.close()
                readSource = null
                buffer = null
                outputStream?.close()
            }

            bufferedSource.close()

            // Tags are refreshed, and the player is told, only when this file played from the push
            // stream.
            if (shouldPlay)
            {
                refreshAudioTags()
                AudioPlayer.refreshIfCurrent(this)
            }
        }
        catch (e: Exception)
        {
            // A failed read, push or cache write ends the download as a release does, and is
            // reported as the storage failing, like a download that cannot start.
            dropDownload()
            notifyAudioReady(0, 0, ErrorMessages.storageUnavailable())
        }
    }

    /**
     * Takes over the stream handles and buffered fraction from the local cached copy, so this file
     * plays that copy.
     */
    private fun finishPreparedMedia(useFloat: Boolean, asyncFile: Boolean, restorePosition: Boolean)
    {
        val prepared = cachedFile
        if (prepared == null)
        {
            notifyAudioReady(0, 0, ErrorMessages.preparationFailed())
            return
        }

        // Opening the cached copy first sets its handles, which are then copied over to this file.
        val mediaDataSource = prepared.openStream(useFloat, asyncFile, restorePosition)

        sourceStream = prepared.sourceStream
        streamHandle = prepared.streamHandle
        bufferedFraction = prepared.bufferedFraction
        refreshAudioTags()
        notifyAudioReady(sourceStream, streamHandle, mediaDataSource)
    }

    /**
     * Returns true when a stream exists or is made now. It needs a positive downloadSize, so with
     * an unknown size it fails until the download has ended.
     */
    private fun createBassStream(useFloat: Boolean, asyncFile: Boolean, restorePosition: Boolean): Boolean
    {
        synchronized(cacheLock)
        {
            if (sourceStream != 0 || streamHandle != 0)
                return true

            if (downloadSize > 0)
            {
                var stream = 0
                // Flags start from the shared base set and add asynchronous file reading and float
                // samples as asked.
                var streamFlags = AudioFile.baseStreamFlags()

                if (asyncFile) streamFlags = streamFlags or BASS.BASS_ASYNCFILE
                if (useFloat) streamFlags = streamFlags or BASS.BASS_SAMPLE_FLOAT

                synchronized(lock)
                {
                    // In buffer-push mode BASS reads the start of the file through fileProcs
                    // during this call, which is why it is made under lock.
                    stream = BASS.BASS_StreamCreateFileUser(BASS.STREAMFILE_BUFFERPUSH, streamFlags, fileProcs, 0)
                    if (stream == 0) return false
                    // When the connected-position query returns 0 and BASS has read fewer than
                    // downloadSize bytes, the stream is freed and false is returned, so creation
                    // is tried again at a later 512 KiB step.
                    if (BASS.BASS_StreamGetFilePosition(stream, BASS.BASS_FILEPOS_CONNECTED).toInt() == 0 && readOffset < downloadSize)
                    {
                        BASS.BASS_StreamFree(stream)
                        return false
                    }

                    // What BASS read through the callbacks becomes the starting point for pushing,
                    // and the cursor is no longer needed.
                    bytesPlayed = readOffset
                    readSource?.close()
                    readSource = null
                }

                var tempoStream = 0

                // A tempo stream is only made when restorePosition is set. Otherwise streamHandle stays 0.
                if (stream != 0 && restorePosition)
                {
                    // Seeks to audioStartOffset seconds on the source stream before it is wrapped
                    // in the tempo stream.
                    if (audioStartOffset > 0)
                        BASS.BASS_ChannelSetPosition(stream, BASS.BASS_ChannelSeconds2Bytes(stream, audioStartOffset.toDouble()), 0)

                    tempoStream = createTempoStream(stream)
                }

                // fileSize takes the download size, which is the counted size when the storage did
                // not report one.
                fileSize = downloadSize
                sourceStream = stream
                streamHandle = tempoStream
                notifyAudioReady(stream, tempoStream)
                return true
            }

            return false
        }
    }

    companion object
    {
        const val TAG = "NetworkFile"
    }
}
