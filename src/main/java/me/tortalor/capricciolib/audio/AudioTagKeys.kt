/*
 * Collects an audio file's tags into a flat map of string keys to values, reading from three
 * sources: the file and parent names, a BASS channel, and an Android MediaMetadataRetriever. The
 * BASS channel supplies ID3v1, MP4, Ogg, APE, FLAC picture, ID3v2 and ICY tags. Each reader builds
 * its own map, and callers merge them with putAll, so a source merged later overwrites an earlier
 * one's values for the same key. The ID3v2 and Vorbis picture readers walk raw byte buffers by
 * offset. applyDisplayFallbacks runs last and derives the display title and subtitle from whatever
 * was merged.
 */
package me.tortalor.capricciolib.audio

import android.content.res.AssetFileDescriptor
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.util.Base64
import android.util.Log
import com.un4seen.bass.BASS
import com.un4seen.bass.BASSFLAC
import file.FileUtil
import me.tortalor.capriccio.MainApplication
import me.tortalor.capricciolib.audio.AudioSyncUtil as AudioInfo
import java.nio.ByteBuffer
import java.nio.charset.Charset

/**
 * Stateless holder; every reader returns a fresh HashMap, and a channel handle of 0 yields an
 * empty map.
 */
object AudioTagKeys {

	/**
	 * Each entry's value is the string key used in the returned tag maps.
	 */
	enum class TagKey(val value: String) {
		Title("title"),
		Artist("artist"),
		AlbumTitle("albumTitle"),
		AlbumArtist("albumArtist"),
		Genre("genre"),
		DiscNumber("discNumber"),
		TrackNumber("trackNumber"),
		Description("description"),
		Lyrics("lyrics"),
		AlbumArt("albumArt"),
		ReplayGainTrackGain("replayGainTrackGain"),
		ReplayGainAlbumGain("replayGainAlbumGain"),
		FileName("fileName"),
		FileParentName("fileParentName"),
		ShowingTitle("showingTitle"),
		ShowingSubtitle("showingSubtitle"),
		AudioFormat("audioFormat"),
		Duration("duration");

		companion object {
			/**
			 * Reverse lookup from a map key string to its entry; the values are distinct, so no
			 * entry is lost.
			 */
			val keysByValue: Map<String, TagKey> = entries.associateBy { it.value }
		}
	}

	/**
	 * Log tag used by the parsers' error messages.
	 */
	val TAG = "AudioTag"

	/**
	 * Reads the region given by the descriptor's start offset and length, so an asset inside a
	 * larger file can be read; any failure prints the trace and yields null.
	 */
	fun createRetriever(fd: AssetFileDescriptor): MediaMetadataRetriever? {
		try {
			val retriever = MediaMetadataRetriever()
			retriever.setDataSource(fd.fileDescriptor, fd.startOffset, fd.length)
			return retriever
		} catch (e: Exception) {
			e.printStackTrace()
		}
		return null
	}

	fun createRetrieverFromUri(uri: Uri): MediaMetadataRetriever? {
		try {
			val context = MainApplication.instance
			val contentResolver = context?.contentResolver ?: return null
			val parcelFileDescriptor = contentResolver.openFileDescriptor(uri, "r") ?: return null
			// The descriptor is closed when this block exits, after it has been handed to the
			// retriever.
			parcelFileDescriptor.use {
				val retriever = MediaMetadataRetriever()
				retriever.setDataSource(parcelFileDescriptor.fileDescriptor)
				return retriever
			}
		} catch (e: Exception) {
			e.printStackTrace()
		}
		return null
	}

	/**
	 * Same as createRetriever but takes a path; null on any exception.
	 */
	fun createRetrieverFromPath(path: String): MediaMetadataRetriever? {
		try {
			val retriever = MediaMetadataRetriever()
			retriever.setDataSource(path)
			return retriever
		} catch (e: Exception) {
			e.printStackTrace()
		}
		return null
	}

	/**
	 * Each present field is trimmed of leading and trailing characters up to and including space,
	 * which covers control characters; absent fields leave their key out.
	 */
	fun readMetadata(retriever: MediaMetadataRetriever): Map<String, Any> {
		val tag = HashMap<String, Any>()
		retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE)?.let {
			tag[TagKey.Title.value] = it.trim { c -> c <= ' ' }
		}
		retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST)?.let {
			tag[TagKey.Artist.value] = it.trim { c -> c <= ' ' }
		}
		retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST)?.let {
			tag[TagKey.AlbumArtist.value] = it.trim { c -> c <= ' ' }
		}
		retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM)?.let {
			tag[TagKey.AlbumTitle.value] = it.trim { c -> c <= ' ' }
		}
		retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE)?.let {
			tag[TagKey.Genre.value] = it.trim { c -> c <= ' ' }
		}
		retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DISC_NUMBER)?.let {
			tag[TagKey.DiscNumber.value] = it.trim { c -> c <= ' ' }
		}
		retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_CD_TRACK_NUMBER)?.let {
			tag[TagKey.TrackNumber.value] = it.trim { c -> c <= ' ' }
		}
		// The embedded picture bytes are wrapped without copying into a ByteBuffer under AlbumArt.
		retriever.embeddedPicture?.let {
			tag[TagKey.AlbumArt.value] = ByteBuffer.wrap(it)
		}
		return tag
	}

	/**
	 * Stores the results of the FileUtil helpers under FileName and FileParentName for the display
	 * fallbacks.
	 */
	fun readFileInfo(name: String, parentName: String): Map<String, Any> {
		val tag = HashMap<String, Any>()
		tag[TagKey.FileName.value] = FileUtil.removeExtension(name)
		tag[TagKey.FileParentName.value] = FileUtil.getLastPathSegment(parentName)
		return tag
	}

	/**
	 * Merge order sets precedence: file info first, then channel tags, then retriever metadata,
	 * which overwrites channel values for the same key.
	 */
	fun collectTags(
		name: String,
		parentName: String,
		channel: Int,
		encoding: String,
		retriever: MediaMetadataRetriever?
	): Map<String, Any> {
		val tag = HashMap<String, Any>()
		tag.putAll(readFileInfo(name, parentName))
		if (channel != 0) {
			tag.putAll(readAllTags(channel, encoding))
		}
		if (retriever != null) {
			tag.putAll(readMetadata(retriever))
		}
		// Recomputes the display fields after the retriever data is merged, replacing the ones
		// readAllTags already set.
		return applyDisplayFallbacks(tag)
	}

	/**
	 * Later readers win on shared keys, so ID3v2 overrides APE, Ogg, MP4 and ID3v1 values, and an
	 * ICY StreamTitle overrides every title.
	 */
	fun readAllTags(channel: Int, encoding: String): Map<String, Any> {
		val tag = HashMap<String, Any>()
		if (channel == 0) return tag
		tag.putAll(readChannelInfo(channel))
		tag.putAll(readId3v1Tags(channel, encoding))
		tag.putAll(readMp4Tags(channel, encoding))
		tag.putAll(readOggTags(channel, encoding))
		tag.putAll(readApeTags(channel, encoding))
		tag.putAll(readFlacPicture(channel, encoding))
		tag.putAll(readId3v2Tags(channel, encoding))
		tag.putAll(readIcyTags(channel, encoding))
		return applyDisplayFallbacks(tag)
	}

	/**
	 * APE items come from BASS as "key=value" strings and share the Vorbis-comment style parser.
	 */
	fun readApeTags(channel: Int, encoding: String): Map<String, Any> {
		val tag = HashMap<String, Any>()
		if (channel == 0) return tag
		val ape = BASS.BASS_ChannelGetTags(channel, BASS.BASS_TAG_APE) ?: return tag
		return parseStringTags(ape as Array<String>?, encoding)
	}

	/**
	 * Duration is stored in seconds as returned by BASS_ChannelBytes2Seconds, and only when the
	 * byte length is positive; failed lengths are skipped.
	 */
	fun readChannelInfo(channel: Int): Map<String, Any> {
		val tag = HashMap<String, Any>()
		if (channel == 0) return tag
		val len = BASS.BASS_ChannelGetLength(channel, BASS.BASS_POS_BYTE)
		if (len > 0) {
			val duration = BASS.BASS_ChannelBytes2Seconds(channel, len)
			tag[TagKey.Duration.value] = duration
		}
		val info = BASS.BASS_CHANNELINFO()
		if (BASS.BASS_ChannelGetInfo(channel, info)) {
			// stream types of the BASS add-ons are given as raw values
			val format = when (info.ctype) {
				BASS.BASS_CTYPE_STREAM_MP1 -> AudioInfo.AudioFormat.MP1
				BASS.BASS_CTYPE_STREAM_MP2 -> AudioInfo.AudioFormat.MP2
				BASS.BASS_CTYPE_STREAM_MP3 -> AudioInfo.AudioFormat.MP3
				BASS.BASS_CTYPE_STREAM_OGG -> AudioInfo.AudioFormat.OGG
				BASS.BASS_CTYPE_STREAM_WAV -> AudioInfo.AudioFormat.WAV
				0x10d00 -> AudioInfo.AudioFormat.MIDI
				0x11200 -> AudioInfo.AudioFormat.OPUS
				0x10e00 -> AudioInfo.AudioFormat.ALAC
				0x10006 -> AudioInfo.AudioFormat.AIFF
				BASSFLAC.BASS_CTYPE_STREAM_FLAC -> AudioInfo.AudioFormat.FLAC
				0x10700 -> AudioInfo.AudioFormat.APE
				0x10a00 -> AudioInfo.AudioFormat.MPC
				0x10500 -> AudioInfo.AudioFormat.WV
				else -> if (info.ctype and BASS.BASS_CTYPE_STREAM_WAV != 0) AudioInfo.AudioFormat.WAV else AudioInfo.AudioFormat.Unknown
			}
			// Stores the format's code, not the enum; an unlisted ctype becomes WAV if it shares
			// any bit with BASS_CTYPE_STREAM_WAV, otherwise Unknown.
			tag[TagKey.AudioFormat.value] = format.code
		}
		return tag
	}

	/**
	 * Copies the picture's first length bytes out of its data buffer; any exception is swallowed
	 * and leaves no album art.
	 */
	fun readFlacPicture(channel: Int, encoding: String): Map<String, Any> {
		val tag = HashMap<String, Any>()
		if (channel == 0) return tag
		val flac = BASS.BASS_ChannelGetTags(channel, BASSFLAC.BASS_TAG_FLAC_PICTURE)
		if (flac != null) {
			val fp = flac as BASSFLAC.TAG_FLAC_PICTURE
			val len = fp.length
			if (len > 0) {
				try {
					val data = ByteArray(len)
					fp.data.get(data)
					tag[TagKey.AlbumArt.value] = ByteBuffer.wrap(data)
				} catch (_: Exception) {
				}
			}
		}
		return tag
	}

	fun readId3v1Tags(channel: Int, encoding: String): Map<String, Any> {
		val tag = HashMap<String, Any>()
		if (channel == 0) return tag
		val id3 = BASS.BASS_ChannelGetTags(channel, BASS.BASS_TAG_ID3)
		if (id3 != null) {
			val tags = id3 as BASS.TAG_ID3
			try {
				// An unknown encoding name throws here, which is caught below and drops all ID3v1
				// fields.
				val charset = Charset.forName(encoding)
				fun put(key: TagKey, value: String?) {
					if (value == null) return
					// Turns each char back into one byte via ISO-8859-1, then decodes those bytes
					// with the caller's encoding, so byte-per-char text is reinterpreted; empty
					// results are not stored.
					val decoded = String(value.toByteArray(Charsets.ISO_8859_1), charset)
					if (decoded.isNotEmpty()) {
						tag[key.value] = decoded
					}
				}
				put(TagKey.Title, tags.title)
				put(TagKey.Artist, tags.artist)
				put(TagKey.AlbumTitle, tags.album)
				put(TagKey.Description, tags.comment)
			} catch (e: Exception) {
				Log.e(TAG, String.format("failed to parse ID3v1 tag: %d", channel))
				Log.e(TAG, e.toString())
			}
		}
		return tag
	}

	/**
	 * Walks the raw ID3v2 tag frame by frame: 10-byte header, optional extended header, then
	 * frames until padding, the tag end or 100 frames.
	 */
	fun readId3v2Tags(channel: Int, encoding: String): Map<String, Any> {
		val tag = HashMap<String, Any>()
		if (channel == 0) return tag
		val id3v2 = BASS.BASS_ChannelGetTags(channel, BASS.BASS_TAG_ID3V2)
		if (id3v2 == null) return tag
		val buf = id3v2 as ByteBuffer
		try {
			val idBytes = ByteArray(3)
			buf.get(idBytes, 0, 3)
			// Matches the "ID3" signature case-insensitively; anything else yields an empty map.
			val id = String(idBytes, Charsets.ISO_8859_1).lowercase()
			if (id != "id3") return tag
			val version = buf.get().toInt()
			if (version > 4) return tag
			buf.get() // revision
			// Version 2.2 uses 3-byte frame IDs and 3-byte sizes; 2.3 and 2.4 use 4 of each.
			val fidLen = if (version >= 3) 4 else 3
			val flags = buf.get().toInt()
			val sizeBytes = ByteArray(4)
			buf.get(sizeBytes, 0, 4)
			// The header's size excludes the 10 header bytes. Example: size bytes 00 00 02 01 give
			// 2*128+1 = 257, so len is 267.
			val len = synchsafe(sizeBytes) + 10
			var posData = 10
			if (version >= 3 && flags and 0x40 != 0) {
				val exBytes = ByteArray(4)
				buf.get(exBytes, 0, 4)
				// The extended header size is big-endian in version 2.3 and synchsafe in version
				// 2.4. In 2.3 it leaves out its own 4 bytes, so frames start 4 bytes after it; in
				// 2.4 it counts them.
				val exHdrSize = if (version <= 3) bigEndian(exBytes, 0, 4) else synchsafe(exBytes)
				// A negative size, from a big-endian value with the top bit set, falls back to
				// skipping just 4 bytes.
				posData = if (exHdrSize >= 0) exHdrSize + posData + (if (version <= 3) 4 else 0) else posData + 4
			}
			buf.position(posData)
			var loops = 0
			while (posData < len + 1) {
				// Stops when a full frame header plus a little data no longer fits; at posData 10
				// a version 2.3 frame needs 10+4+4+2+2 = 22 <= len.
				if (posData + fidLen + 4 + 2 + 2 > len) break
				val fidBytes = ByteArray(fidLen)
				buf.get(fidBytes, 0, fidLen)
				val szBytes = ByteArray(4)
				buf.get(szBytes, 0, fidLen)
				// Frame sizes are 24-bit big-endian in 2.2, 32-bit big-endian in 2.3 and synchsafe
				// in 2.4.
				val size = when {
					version < 3 -> bigEndian(szBytes, 0, 3)
					version == 3 -> bigEndian(szBytes, 0, 4)
					else -> synchsafe(szBytes)
				}
				// Moves past the frame header: ID and size fields of fidLen bytes each, plus 2
				// flag bytes from 2.3 on. That is 10 bytes in 2.3 and 6 in 2.2. posData is now the
				// frame's data start.
				posData = posData + fidLen + fidLen + if (version >= 3) 2 else 0
				buf.position(posData)
				// A zero size marks padding, and a frame running past the tag's end ends the walk.
				if (size <= 0 || posData + size > len + 2) break
				val fid = String(fidBytes, Charsets.ISO_8859_1).lowercase()
				if (fid.isEmpty()) break
				// text encoding byte, optionally followed by a byte order mark
				val encType = buf.get().toInt()
				// prefixLen counts the bytes already read from the frame data: the encoding byte,
				// plus any byte order mark.
				var prefixLen = 1
				// Encoding 0 uses the caller's charset, 1 is UTF-16 with a BOM, 2 is UTF-16BE and
				// any other value is UTF-8.
				var charsetName = when (encType) {
					0 -> encoding
					1 -> "UTF-16"
					2 -> "UTF-16BE"
					else -> "UTF-8"
				}
				if (encType == 1) {
					val bom0 = buf.get().toInt() and 0xFF
					val bom1 = buf.get().toInt() and 0xFF
					prefixLen = 3
					// After FE FF the plain UTF-16 charset decodes the remaining bytes as
					// big-endian, since they no longer carry a BOM.
					if (bom0 == 0xFE && bom1 == 0xFF) {
						charsetName = "UTF-16"
					} else if (bom0 == 0xFF && bom1 == 0xFE) {
						val bom2 = buf.get().toInt() and 0xFF
						val bom3 = buf.get().toInt() and 0xFF
						if (bom2 == 0 && bom3 == 0) {
							prefixLen = 5
							charsetName = "UTF-32LE"
						} else {
							// Two bytes of FF FE not followed by 00 00 are a UTF-16LE BOM, so the
							// extra two bytes are given back.
							buf.position(posData + prefixLen)
							charsetName = "UTF-16LE"
						}
					} else if (bom0 == 0xEF && bom1 == 0xBB) {
						if ((buf.get().toInt() and 0xFF) == 0xBF) {
							prefixLen = 4
							charsetName = "UTF-8"
						} else {
							buf.position(posData + prefixLen)
						}
					} else if (bom0 == 0 && bom1 == 0) {
						val bom2 = buf.get().toInt() and 0xFF
						val bom3 = buf.get().toInt() and 0xFF
						if (bom2 == 0xFE && bom3 == 0xFF) {
							prefixLen = 5
							charsetName = "UTF-32BE"
						} else {
							buf.position(posData + prefixLen)
						}
					}
				}
				val charset = Charset.forName(charsetName)
				try {
					// A malformed frame only loses that frame; the walk resumes at the next frame
					// from posData.
					parseId3v2Frame(tag, fid, buf, posData, size, prefixLen, charset)
				} catch (e: Exception) {
					e.printStackTrace()
				}
				// Skipping by size from the data start keeps frames aligned, however much the
				// frame parser consumed.
				posData += size
				buf.position(posData)
				loops++
				if (loops > 100) break
			}
		} catch (e: Exception) {
			Log.e(TAG, String.format("failed to parse ID3v2 tag: %d", channel))
			e.printStackTrace()
		}
		return tag
	}

	/**
	 * Reads the frame body with buf positioned after the prefix; consumed tracks bytes used so
	 * reads stay within size, and excess input throws to the caller.
	 */
	private fun parseId3v2Frame(
		tag: MutableMap<String, Any>,
		fid: String,
		buf: ByteBuffer,
		dataStart: Int,
		size: Int,
		prefixLen: Int,
		charset: Charset
	) {
		var consumed = prefixLen
		when (fid) {
			"txx", "txxx" -> {
				// Decodes the whole body only to test whether the description starts with a
				// ReplayGain key; other TXXX frames are ignored.
				val data = ByteArray(size - consumed)
				buf.get(data)
				val description = String(data, charset).trim { it <= ' ' }
				if (description.isNotEmpty()) {
					val lowerKey = description.lowercase()
					if (!lowerKey.startsWith("replaygain_track_gain") &&
						!lowerKey.startsWith("replaygain_album_gain")
					) return
					var value: String
					// Short frames are rescanned from the description start to its single zero
					// byte, and the rest is taken as the value.
					if (size < 46) {
						buf.position(dataStart + consumed)
						// skip the description up to its terminator
						while (size - consumed > 0) {
							val b = buf.get()
							consumed++
							if (b == 0.toByte()) break
						}
						val remaining = size - consumed
						if (remaining <= 0) throw Exception()
						val valueBytes = ByteArray(remaining)
						buf.get(valueBytes)
						consumed += remaining
						value = String(valueBytes, charset).trim { it <= ' ' }
					} else {
						// skip the description, taken to be 44 bytes long
						consumed += 44
						buf.position(dataStart + consumed)
						val valueBytes = ByteArray(size - consumed)
						buf.get(valueBytes)
						value = String(valueBytes, charset).trim { it <= ' ' }
						// An empty value after the fixed skip is retried 2 bytes further on.
						if (value.isEmpty()) {
							consumed += 2
							buf.position(dataStart + consumed)
							val retryBytes = ByteArray(size - consumed)
							buf.get(retryBytes)
							value = String(retryBytes, charset).trim { it <= ' ' }
						}
						consumed = size
					}
					if (value.isNotEmpty()) {
						if (lowerKey.startsWith("replaygain_track_gain")) {
							tag[TagKey.ReplayGainTrackGain.value] = value
						} else if (lowerKey.startsWith("replaygain_album_gain")) {
							tag[TagKey.ReplayGainAlbumGain.value] = value
						}
					}
				}
			}
			"ult", "uslt", "com", "comm" -> {
				// skip the language code
				consumed += 3
				// From here consumed equals the bytes read since the data start, so repositioning
				// to dataStart + consumed resumes exactly.
				buf.position(dataStart + consumed)
				// skip the content descriptor up to its terminator
				consumed += skipTerminatedText(buf, charset, size - consumed)
				// Throwing here is caught by the caller and skips the frame when no text follows
				// the descriptor.
				if (size - consumed <= 0) throw Exception()
				// In a one-byte encoding this reads one byte to check for a zero. A zero is taken
				// as a second terminator byte and consumed. Otherwise the position is rewound, so
				// the byte stays part of the text.
				if (charset.name().startsWith("UTF-16") || buf.get() != 0.toByte()) {
					buf.position(dataStart + consumed)
				} else {
					consumed++
				}
				val data = ByteArray(size - consumed)
				buf.get(data)
				val value = String(data, charset).trim { it <= ' ' }
				if (value.isNotEmpty()) {
					val key = if (fid == "ult" || fid == "uslt") TagKey.Lyrics else TagKey.Description
					tag[key.value] = value
				}
			}
			"apic", "pic" -> {
				// Only pictures larger than 512 bytes and smaller than 16 MiB are read.
				if (size > 512 && size < 16777216) {
					// skip the MIME type up to its terminator
					while (size - consumed > 0) {
						val b = buf.get()
						consumed++
						if (b == 0.toByte()) break
					}
					if (size - consumed <= 0) throw Exception()
					// skip the picture type
					buf.get()
					consumed++
					// skip the description up to its terminator
					consumed += skipTerminatedText(buf, charset, size - consumed)
					// Everything after the description is taken as image bytes, stored as a new
					// buffer under AlbumArt.
					val imgLen = size - consumed
					if (imgLen <= 0) throw Exception()
					val img = ByteArray(imgLen)
					buf.get(img)
					tag[TagKey.AlbumArt.value] = ByteBuffer.wrap(img)
				}
			}
			"tit2", "tt2", "tpe1", "tp1", "tpe2", "tp2", "talb", "tal",
			"tpos", "tpa", "trck", "trk", "text", "txt" -> {
				// The body after the prefix is one string; trimming drops surrounding control
				// characters, including zero terminators.
				val data = ByteArray(size - consumed)
				buf.get(data)
				val value = String(data, charset).trim { it <= ' ' }
				if (value.isNotEmpty()) {
					val key = when (fid) {
						"tit2", "tt2" -> TagKey.Title
						"tpe1", "tp1" -> TagKey.Artist
						"tpe2", "tp2" -> TagKey.AlbumArtist
						"talb", "tal" -> TagKey.AlbumTitle
						"tpos", "tpa" -> TagKey.DiscNumber
						"trck", "trk" -> TagKey.TrackNumber
						else -> TagKey.Lyrics
					}
					// keep only the part before "/" of a track number
					val finalValue = if (key == TagKey.TrackNumber) {
						// Example: "3/12" becomes "3"; a value without "/" is kept whole.
						value.split("/".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()[0]
					} else value
					tag[key.value] = finalValue
				}
			}
		}
	}

	/**
	 * MP4 items come as "key=value" strings, handled by parseStringTags.
	 */
	fun readMp4Tags(channel: Int, encoding: String): Map<String, Any> {
		val tag = HashMap<String, Any>()
		if (channel == 0) return tag
		val mp4 = BASS.BASS_ChannelGetTags(channel, BASS.BASS_TAG_MP4) ?: return tag
		return parseStringTags(mp4 as Array<String>?, encoding)
	}

	/**
	 * Only StreamTitle is read from the ICY metadata string; the other fields are ignored.
	 */
	fun readIcyTags(channel: Int, encoding: String): Map<String, Any> {
		val tag = HashMap<String, Any>()
		if (channel == 0) return tag
		val icy = BASS.BASS_ChannelGetTags(channel, BASS.BASS_TAG_META) ?: return tag
		val text = icy as String
		val p1 = text.indexOf("StreamTitle='")
		if (p1 >= 0) {
			// 13 is the length of "StreamTitle='". Example: "StreamTitle='Song';StreamUrl=''"
			// yields "Song".
			val start = p1 + 13
			var end = text.indexOf("';", start)
			// Without the closing "';" the title runs to the end of the text, less a closing quote.
			if (end < 0) end = if (text.length > start && text.endsWith("'")) text.length - 1 else text.length
			val streamTitle = text.substring(start, end).trim { it <= ' ' }
			if (streamTitle.isNotEmpty()) {
				tag[TagKey.Title.value] = streamTitle
			}
		}
		return tag
	}

	fun readOggTags(channel: Int, encoding: String): Map<String, Any> {
		val tag = HashMap<String, Any>()
		if (channel == 0) return tag
		val ogg = BASS.BASS_ChannelGetTags(channel, BASS.BASS_TAG_OGG) ?: return tag
		return parseStringTags(ogg as Array<String>?, encoding)
	}

	/**
	 * Matches keys on a lowercased copy but cuts values from the original, so value case is kept;
	 * e.g. "ARTIST=Foo" gives Artist "Foo". A repeated key keeps its last value.
	 */
	fun parseStringTags(ss: Array<String>?, encoding: String): Map<String, Any> {
		val tag = HashMap<String, Any>()
		if (ss == null) return tag
		for (s in ss) {
			try {
				if (s.isEmpty()) continue
				val us = s.lowercase()
				when {
					// Each substring length equals its prefix's length; "albumartist=" is not
					// caught by "album=" because the sixth character differs.
					us.startsWith("title=") -> tag[TagKey.Title.value] = s.substring(6)
					us.startsWith("album=") -> tag[TagKey.AlbumTitle.value] = s.substring(6)
					us.startsWith("artist=") -> tag[TagKey.Artist.value] = s.substring(7)
					us.startsWith("albumartist=") -> tag[TagKey.AlbumArtist.value] = s.substring(12)
					us.startsWith("lyricist=") || us.startsWith("lyrics=") ->
						tag[TagKey.Lyrics.value] = if (us.startsWith("lyricist=")) s.substring(9) else s.substring(7)
					us.startsWith("replaygain_track_gain=") -> tag[TagKey.ReplayGainTrackGain.value] = s.substring(22)
					us.startsWith("replaygain_album_gain=") -> tag[TagKey.ReplayGainAlbumGain.value] = s.substring(22)
					us.startsWith("metadata_block_picture=") -> {
						// Flag 0 is Base64.DEFAULT; bad Base64 throws and is logged, skipping only
						// this entry.
						val imgData = Base64.decode(s.substring(23), 0)
						val parsed = parseVorbisPicture(imgData)
						if (parsed != null) {
							tag[TagKey.AlbumArt.value] = parsed
						}
					}
					us.startsWith("coverart=") -> {
						val imgData = Base64.decode(s.substring(9), 0)
						tag[TagKey.AlbumArt.value] = ByteBuffer.wrap(imgData)
					}
					us.startsWith("genre=") -> tag[TagKey.Genre.value] = s.substring(6)
					us.startsWith("tracknumber=") -> tag[TagKey.TrackNumber.value] = s.substring(12)
					us.startsWith("discnumber=") -> tag[TagKey.DiscNumber.value] = s.substring(11)
					us.startsWith("comment=") -> tag[TagKey.Description.value] = s.substring(8)
				}
			} catch (e: Exception) {
				Log.e(TAG, "failed to parse String-based tag")
				Log.e(TAG, e.toString())
			}
		}
		return tag
	}

	/**
	 * Mutates and returns the same map. Title falls back to FileName and album to FileParentName.
	 * Example: artist "A", no album, parent "Music" gives subtitle "A - Music".
	 */
	fun applyDisplayFallbacks(tag: MutableMap<String, Any>): Map<String, Any> {
		var title = valueOrEmpty(tag, TagKey.Title)
		if (title.isEmpty() && tag.containsKey(TagKey.FileName.value)) {
			val fileName = tag[TagKey.FileName.value].toString()
			if (fileName.isNotEmpty()) {
				title = fileName
			}
		}
		val artist = valueOrEmpty(tag, TagKey.Artist)
		var album = valueOrEmpty(tag, TagKey.AlbumTitle)
		if (album.isEmpty() && tag.containsKey(TagKey.FileParentName.value)) {
			album = tag[TagKey.FileParentName.value].toString()
		}
		var subtitle = when {
			artist.isNotEmpty() && album.isNotEmpty() -> artist + " - " + album
			artist.isNotEmpty() -> artist
			album.isNotEmpty() -> album
			else -> ""
		}
		// Only when both are empty are fixed default strings shown; the Title and AlbumTitle keys
		// themselves are left as they were.
		if (title.isEmpty() && subtitle.isEmpty()) {
			title = "Capriccio"
			subtitle = "Ultimate Music Station"
		}
		tag[TagKey.ShowingTitle.value] = title
		tag[TagKey.ShowingSubtitle.value] = subtitle
		return tag
	}

	/**
	 * Uses toString of the stored value, so a present key always gives text and an absent one
	 * gives "".
	 */
	private fun valueOrEmpty(tag: Map<String, Any>, key: TagKey): String {
		return if (tag.containsKey(key.value)) tag[key.value].toString() else ""
	}

	/**
	 * Parses a FLAC picture block: type, MIME length and MIME, description length and description,
	 * four size fields, then the image length and image data. Each number is 4 bytes big-endian.
	 */
	fun parseVorbisPicture(vorbisData: ByteArray): ByteBuffer? {
		return try {
			val len = vorbisData.size
			// 32 bytes is the smallest block: eight 4-byte fields with empty MIME, description and
			// image.
			if (len < 32) return null
			// skip the picture type
			var posData = 4
			// A first length byte of 0x80 or more overflows to a negative Int, which the < 0
			// checks reject.
			val mimeLen = bigEndian(vorbisData, posData, 4)
			if (mimeLen < 0) return null
			posData += 4 + mimeLen
			if (posData >= len) return null
			val descLen = bigEndian(vorbisData, posData, 4)
			posData += 4
			if (descLen < 0) return null
			posData += descLen
			if (posData >= len) return null
			// skip width, height, color depth and color count
			posData += 16
			val imgLen = bigEndian(vorbisData, posData, 4)
			posData += 4
			if (imgLen < 0) return null
			// Example: mimeLen 10 and descLen 0 put imgLen at offset 38 and data at 42; an imgLen
			// past the end is cut to the bytes left.
			val actualImgLen = if (imgLen > len - posData) len - posData else imgLen
			ByteBuffer.wrap(vorbisData.copyOfRange(posData, posData + actualImgLen))
		} catch (e: Exception) {
			// Reads beyond the array end throw here and give null.
			Log.e(TAG, "failed to parse vorbis picture tag")
			Log.e(TAG, e.toString())
			null
		}
	}

	/**
	 * Skips a text up to and including its terminator, read in two-byte units in UTF-16, reading
	 * at most [available] bytes. Returns the number of bytes skipped.
	 */
	private fun skipTerminatedText(buf: ByteBuffer, charset: Charset, available: Int): Int {
		// Example in UTF-16: bytes 41 00 00 00 are read as two units, and the all-zero second unit
		// stops it, returning 4.
		val width = if (charset.name().startsWith("UTF-16")) 2 else 1
		var skipped = 0
		while (available - skipped >= width) {
			val unit = ByteArray(width)
			buf.get(unit)
			skipped += width
			if (unit.all { it == 0.toByte() }) break
		}
		return skipped
	}

	/**
	 * Example: bytes 00 00 01 00 with count 4 give 256.
	 */
	private fun bigEndian(bytes: ByteArray, offset: Int, count: Int): Int {
		var result = 0
		for (k in 0 until count) {
			result = (result shl 8) + (bytes[offset + k].toInt() and 0xFF)
		}
		return result
	}

	/**
	 * Uses only the low 7 bits of each of 4 bytes, a 28-bit value; e.g. 00 00 01 7F gives 128+127
	 * = 255.
	 */
	private fun synchsafe(bytes: ByteArray): Int {
		return (bytes[0].toInt() and 0x7F shl 21) + (bytes[1].toInt() and 0x7F shl 14) +
			(bytes[2].toInt() and 0x7F shl 7) + (bytes[3].toInt() and 0x7F)
	}
}
