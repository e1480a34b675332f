/*
 * Represents an audio file stored as an app asset that can only be played and tagged. Its file
 * operations, including opening an input stream, report a not-supported error through their
 * callbacks. prepareAudio builds the playback streams while holding stateLock: a BASS stream over
 * the asset, then an optional tempo stream. It stores both handles and the asset size, then
 * reports the result through notifyAudioReady. The companion builds the info map for an asset path
 * without opening the asset.
 */
package file

import android.media.MediaMetadataRetriever
import android.util.Log
import com.un4seen.bass.BASS
import app.errors.ErrorMessages
import me.tortalor.capriccio.MainApplication
import me.tortalor.capricciolib.audio.AudioTagKeys
import java.io.InputStream
import java.io.OutputStream

class AssetFileSource : AudioFile() {
	init {
		fileType = FileUtil.SourceType.Asset
	}

	override val provider get() = FileCapabilities(false, false)

	override fun openInputStream(result: (InputStream?, Long, String?) -> Unit) {
		result(null, 0, ErrorMessages.notSupported())
	}

	override fun createRetriever(): MediaMetadataRetriever? {
		// Returns null when there is no application context. The asset descriptor is closed by use
		// as soon as AudioTagKeys.createRetriever returns.
		val assetManager = MainApplication.context?.assets ?: return null
		assetManager.openFd(path).use { pfd ->
			return AudioTagKeys.createRetriever(pfd)
		}
	}

	override fun readParentInfo(result: (Map<String, Any?>?, String?) -> Unit) {
		result(null, ErrorMessages.notSupported())
	}

	override fun hasChild(fileName: String, result: (Boolean, String?) -> Unit) {
		result(false, ErrorMessages.notSupported())
	}

	override fun copyTo(destBaseFile: AudioFile, result: (String?) -> Unit) {
		result(ErrorMessages.notSupported())
	}

	override fun prepareAudio(useFloat: Boolean, asyncFile: Boolean, restorePosition: Boolean) {
		synchronized(stateLock) {
			// check streams
			if (sourceStream != 0 || streamHandle != 0) {
				this.notifyAudioReady(sourceStream, streamHandle)
				return
			}

			val context = MainApplication.context
			val assetManager = context?.assets
			if (assetManager == null) {
				this.notifyAudioReady(0, 0, ErrorMessages.noContext())
				return
			}

			// create stream
			val param = if (asyncFile) BASS.BASS_ASYNCFILE else 0
			val flag = baseStreamFlags() or param
			// Example: asyncFile true and useFloat false give baseStreamFlags() or BASS_ASYNCFILE,
			// with no float flag.
			val flags = if (useFloat) flag or BASS.BASS_SAMPLE_FLOAT else flag
			Log.e(TAG, path)
			// Offset 0 and length 0 make BASS read the whole asset. A return of 0 means failure,
			// and the BASS error code is passed on.
			val stream = BASS.BASS_StreamCreateFile(BASS.Asset(assetManager, path), 0, 0, flags)
			if (stream == 0) {
				this.notifyAudioReady(0, 0, ErrorMessages.bassError(BASS.BASS_ErrorGetCode()))
				return
			}

			// create tempo stream
			val tempoStream: Int
			// A tempo stream is built only when restorePosition is set; otherwise streamHandle
			// stays 0.
			if (0 != stream && restorePosition) {
				if (audioStartOffset > 0) {
					// Seconds are converted to a byte position so the source starts at
					// audioStartOffset before the tempo stream wraps it.
					BASS.BASS_ChannelSetPosition(stream, BASS.BASS_ChannelSeconds2Bytes(stream, audioStartOffset), BASS.BASS_POS_BYTE)
				}

				tempoStream = createTempoStream(stream)
			} else {
				tempoStream = 0
			}

			// file info
			try {
				// If reading the size fails, the error is only printed and fileSize keeps its
				// previous value.
				assetManager.openFd(path).use { audioFileDescriptor ->
					fileSize = audioFileDescriptor.length
				}
			} catch (e: Exception) {
				e.printStackTrace()
			}

			// init values
			sourceStream = stream
			streamHandle = tempoStream
			// The whole asset counts as buffered at once.
			bufferedFraction = 1.0
			refreshAudioTags()

			// notify status
			this.notifyAudioReady(stream, tempoStream)
		}
	}

	override fun renameFile(fileName: String, result: (String?) -> Unit) {
		result(ErrorMessages.notSupported())
	}

	override fun moveFileTo(destBaseFile: AudioFile, result: (String?) -> Unit) {
		result(ErrorMessages.notSupported())
	}

	override fun createFile(fileName: String, result: (Map<String, Any?>?, OutputStream?, String?) -> Unit) {
		result(null, null, ErrorMessages.notSupported())
	}

	override fun createDirectory(directoryName: String, result: (Map<String, Any?>?, String?) -> Unit) {
		result(null, ErrorMessages.notSupported())
	}

	override fun deleteFile(result: (String?) -> Unit) {
		result(ErrorMessages.notSupported())
	}

	override fun findChild(fileName: String, result: (Map<String, Any?>?, String?) -> Unit) {
		result(null, ErrorMessages.notSupported())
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
		// The result is an empty list together with the listing error.
		result(ArrayList(), ErrorMessages.listingNotSupported())
	}

	companion object {
		@JvmField
		val TAG = "AssetFile"

		/**
		 * An exception partway through is only printed, so the returned map may hold only the keys
		 * set before it.
		 */
		fun createFileInfo(path: String, singleFile: Boolean): MutableMap<String, Any> {
			val result: MutableMap<String, Any> = HashMap()

			try {
				// type
				result[FileUtil.InfoKey.Source.value] = FileUtil.SourceType.Asset.value

				// directory
				result[FileUtil.InfoKey.IsDirectory.value] = false

				// content type
				val isPlaylist = MediaFileFilter.isPlaylistName(path)
				result[FileUtil.InfoKey.IsPlaylist.value] = isPlaylist

				// name
				val name = FileUtil.getLastPathSegment(path)
				result[FileUtil.InfoKey.Name.value] = name

				// path
				result[FileUtil.InfoKey.Path.value] = path
			} catch (e: Exception) {
				e.printStackTrace()
			}

			return result
		}
	}
}
