/*
 * Parses cue sheet text into header info (album name and artist) and a list of track maps, each
 * holding fileInfo and tagInfo. The lines are read by a scan with two states: header state handles
 * PERFORMER, TITLE, FILE and TRACK, and a TRACK line moves it to track state, where TITLE,
 * PERFORMER and INDEX fill the current track. After the scan it blocks on a latch until
 * directoryFile.findChild returns the data file's info. It then walks the tracks backward, merging
 * that info and taking each end offset from the next track's start. Both the results and any error
 * message are passed to the result callback.
 */
package playlist

import app.errors.ErrorMessages
import file.AudioFile
import file.FileUtil.InfoKey as ItemKey
import me.tortalor.capricciolib.audio.AudioTagKeys.TagKey
import java.util.concurrent.CountDownLatch

/**
 * Parses a `.cue` playlist file and delegates to the audio file's
 * [AudioFile.findChild] for the data file.
 */
class CueFilePlaylist : PlaylistParser() {

    override fun canHandle(name: String): Boolean {
        // Case-insensitive, so "ALBUM.CUE" is accepted.
        if (name.endsWith(".cue", ignoreCase = true)) {
            return true
        }
        return false
    }

    /**
     * Scans lines in two states, then looks up the data file's info and fills in offsets. Any failure
     * is reported through result with empty header and track data.
     */
    override fun parse(
        name: String,
        directoryFile: AudioFile,
        data: ByteArray,
        result: (Map<String, Any?>, List<Map<String, Any?>>, String) -> Unit
    ) {
        try {
            // lines() splits on \n, \r\n and \r, so cue files with any of these line endings scan
            // the same way.
            val content = String(data, Charsets.UTF_8)
            val lines = content.lines()

            val headerInfo = HashMap<String, Any?>()
            var dataFilename = ""
            val trackList: MutableList<Map<String, Any?>> = ArrayList()

            // Parsing states
            var state = STATE_HEADER
            // Maps for the track being read; trackFound is true while they hold a track that is
            // not yet in trackList.
            var trackFileInfo = HashMap<String, Any?>()
            var trackTagInfo = HashMap<String, Any?>()
            var trackFound = false

            for (line in lines) {
                val trimmed = line.trim()

                // This block runs before the header block on the same line, so when it switches
                // the state, the header block below handles that same line.
                if (state == STATE_TRACK) {
                    val lower = trimmed.lowercase()

                    if (lower.startsWith("track ")) {
                        // Back to header state so this line starts a new track below
                        state = STATE_HEADER
                        // Save prior track
                        if (trackFound) {
                            trackList.add(hashMapOf("fileInfo" to trackFileInfo, "tagInfo" to trackTagInfo))
                        }
                        trackFileInfo = HashMap()
                        trackTagInfo = HashMap()
                        trackFound = false

                    } else if (lower.startsWith("title ")) {
                        // 6 is the length of "title "; the leading quote is removed, and the
                        // trailing quote only if a leading one was there, so TITLE "Intro" gives
                        // Intro.
                        var value = trimmed.substring(6)
                        if (value.startsWith("\"")) {
                            value = value.substring(1)
                            if (value.endsWith("\"")) {
                                value = value.substring(0, value.length - 1)
                            }
                        }
                        trackTagInfo[TagKey.Title.value] = value

                    } else if (lower.startsWith("performer ")) {
                        // 10 is the length of "performer "; quotes are stripped the same way as
                        // for TITLE.
                        var value = trimmed.substring(10)
                        if (value.startsWith("\"")) {
                            value = value.substring(1)
                            if (value.endsWith("\"")) {
                                value = value.substring(0, value.length - 1)
                            }
                        }
                        trackTagInfo[TagKey.Artist.value] = value

                    } else if (lower.startsWith("index ")) {
                        // Example: INDEX 01 03:15:30 splits into "01" and "03:15:30"; "01" parses
                        // to 1, and the minutes:seconds:frames time at 75 frames per second is
                        // 3*60 + 15 + 30/75 = 195.4. A part that is not a number throws
                        // NumberFormatException, which is caught below.
                        val value = trimmed.substring(6)
                        val values = value.split(Regex("\\s+"))
                        if (values.size >= 2) {
                            if (values[0].toInt() == 0 || values[0].toInt() == 1) {
                                val timeParts = values[1].split(":")
                                if (timeParts.size >= 3) {
                                    var startTime = 0.0
                                    startTime += timeParts[0].toInt() * 60.0
                                    startTime += timeParts[1].toInt().toDouble()
                                    startTime += timeParts[2].toDouble() / 75.0

                                    when (values[0].toInt()) {
                                        // The INDEX 00 time is kept under a temporary key that the
                                        // combine pass below reads and then removes.
                                        0 -> trackFileInfo["tempStartOffsetWithGap"] = startTime
                                        1 -> trackFileInfo[ItemKey.AudioStartOffset.value] = startTime
                                    }
                                }
                            }
                        }
                    }
                }

                if (state == STATE_HEADER) {
                    val lower = trimmed.lowercase()

                    // REM lines are skipped here; in track state no branch matches them, so they
                    // are ignored there too.
                    if (lower.startsWith("rem ")) {
                        // Comment — ignore
                    } else if (lower.startsWith("performer ")) {
                        var value = trimmed.substring(10)
                        if (value.startsWith("\"")) {
                            value = value.substring(1)
                            if (value.endsWith("\"")) {
                                value = value.substring(0, value.length - 1)
                            }
                        }
                        // Header values use the plain keys "artist" and "name", and the combine
                        // pass copies them into track tag keys.
                        headerInfo["artist"] = value

                    } else if (lower.startsWith("title ")) {
                        var value = trimmed.substring(6)
                        if (value.startsWith("\"")) {
                            value = value.substring(1)
                            if (value.endsWith("\"")) {
                                value = value.substring(0, value.length - 1)
                            }
                        }
                        headerInfo["name"] = value

                    } else if (lower.startsWith("file ")) {
                        // Example: FILE "Album Image.flac" WAVE drops the last word (the type),
                        // rejoins the rest with spaces and strips the quotes, giving Album
                        // Image.flac. A later FILE line overwrites an earlier one.
                        val value = trimmed.substring(5)
                        val parts = value.split(" ")
                        dataFilename = parts.dropLast(1).joinToString(" ")
                        if (dataFilename.startsWith("\"")) {
                            dataFilename = dataFilename.substring(1)
                            if (dataFilename.endsWith("\"")) {
                                dataFilename = dataFilename.substring(0, dataFilename.length - 1)
                            }
                        }

                    } else if (lower.startsWith("track ")) {
                        // Example: TRACK 02 AUDIO gives track number 2, which is stored as the
                        // string "2"; a part that is not a number throws and is caught below.
                        val value = trimmed.substring(6)
                        val values = value.split(Regex("\\s+"))
                        if (values.size >= 1) {
                            val trackNumber = values[0].toInt()

                            trackFileInfo = HashMap()
                            trackTagInfo = HashMap()

                            trackTagInfo[TagKey.TrackNumber.value] = trackNumber.toString()

                            // Switch states
                            state = STATE_TRACK
                            trackFound = true
                        }
                    }
                }
            }

            // Save prior track
            if (trackFound) {
                // The final track has no following TRACK line to save it, so it is added here.
                trackList.add(hashMapOf("fileInfo" to trackFileInfo, "tagInfo" to trackTagInfo))
            }

            // Get data info
            val latch = CountDownLatch(1)
            var dataFileInfo: Map<String, Any?> = HashMap()
            // A null info value becomes an empty map.
            directoryFile.findChild(dataFilename) { info, _ ->
                dataFileInfo = info ?: HashMap()
                // countDown happens-before await returns, so dataFileInfo is read below only after
                // the callback has set it.
                latch.countDown()
            }
            // await has no timeout, so parse returns only after findChild calls back.
            latch.await()

            // Combine data
            var prevTrackStartPos = -1.0
            // Walks backward so each track can take its end offset from the start of the track
            // after it. Example: track 2 with INDEX 00 at 240.0 and INDEX 01 at 242.0 is handled
            // first and sets prevTrackStartPos to 240.0, since the gap start is preferred, and
            // track 1 then gets AudioEndOffset 240.0. The last track gets no end offset.
            for (index in trackList.indices.reversed()) {
                val info = trackList[index].toMutableMap<String, Any?>()
                // toMutableMap copies only the outer map, so this is the same HashMap that the
                // scan built, and changes to it below happen in place.
                var fileInfo = info["fileInfo"] as HashMap<String, Any?>
                val tagInfo = info["tagInfo"] as HashMap<String, Any?>

                // Add the data file's info
                fileInfo.putAll(dataFileInfo)

                if (prevTrackStartPos >= 0) {
                    fileInfo[ItemKey.AudioEndOffset.value] = prevTrackStartPos
                }

                if (fileInfo.containsKey("tempStartOffsetWithGap")) {
                    prevTrackStartPos = fileInfo["tempStartOffsetWithGap"] as Double
                    fileInfo.remove("tempStartOffsetWithGap")
                } else if (fileInfo.containsKey(ItemKey.AudioStartOffset.value)) {
                    prevTrackStartPos = fileInfo[ItemKey.AudioStartOffset.value] as Double
                } else {
                    // A track with neither INDEX 00 nor INDEX 01 resets the marker, so the track
                    // before it gets no end offset.
                    prevTrackStartPos = -1.0
                }

                // Copy header info if not already exists
                if (!tagInfo.containsKey(TagKey.AlbumTitle.value) && headerInfo.containsKey("name")) {
                    tagInfo[TagKey.AlbumTitle.value] = headerInfo["name"]
                }
                if (!tagInfo.containsKey(TagKey.Artist.value) && headerInfo.containsKey("artist")) {
                    tagInfo[TagKey.Artist.value] = headerInfo["artist"]
                }

                info["fileInfo"] = fileInfo
                info["tagInfo"] = tagInfo
                trackList[index] = info
            }

            // Return info
            result(headerInfo, trackList, ErrorMessages.noError())

        } catch (e: Exception) {
            // Catches, among others, NumberFormatException from TRACK and INDEX parsing,
            // ClassCastException from the casts, and InterruptedException from await.
            result(HashMap(), ArrayList(), e.message ?: ErrorMessages.unknownError())
        }
    }

    companion object {
        const val NAME2 = "CueFilePlaylist"
        private const val STATE_HEADER = 0
        private const val STATE_TRACK = 1
    }
}
