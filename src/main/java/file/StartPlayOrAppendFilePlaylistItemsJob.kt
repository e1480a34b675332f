/*
 * Turns the maps sent over the channel into audio playlist items and picks a start index where an
 * item's track number matches the requested one. It then passes the list to
 * FileUtil.playAudioItems, which either plays it or appends it to the target. JobManager.finishJob
 * runs afterwards whether or not anything failed, and it reports how many items were built.
 */
package file

import app.errors.JobManager
import app.errors.ValueConverter
import me.tortalor.capricciolib.audio.AudioPlaylistItem
import me.tortalor.capricciolib.audio.AudioTagKeys

internal fun startPlayOrAppendFilePlaylistItemsJob(
    items: List<Map<String, Any?>>,
    trackNumber: String?,
    append: Boolean,
    appendTarget: Map<String, Any?>,
    jobId: Int,
) {
    var numItems = 0

    try {
        var selectedPlaylistIndex: Int? = null
        val actualPlaylist = ArrayList<AudioPlaylistItem>()

        items.forEach {
            try {
                val tagInfo = it["tagInfo"] as Map<String, Any?>?
                val curTrackNumber =
                    ValueConverter.toStringOrNull(tagInfo?.get(AudioTagKeys.TagKey.TrackNumber.value))

                val audioPlaylistItem = AudioPlaylistItem(it)

                // When several items match, the last one wins: track numbers "1", "2", "2" with
                // trackNumber "2" select index 2. The index is read before add, so it equals the
                // new item's position.
                if (curTrackNumber != null && curTrackNumber == trackNumber) {
                    selectedPlaylistIndex = actualPlaylist.size
                }

                actualPlaylist.add(audioPlaylistItem)
            } catch (_: Exception) {}
        }

        // No start item was requested
        if (actualPlaylist.size > 0 && trackNumber == null) {
            selectedPlaylistIndex = null
        }

        numItems = actualPlaylist.size

        FileUtil.playAudioItems(
            append,
            appendTarget,
            actualPlaylist,
            selectedPlaylistIndex
        )
    } catch (_: Exception) {}

    JobManager.finishJob(jobId, mapOf("numItems" to numItems))
}
