/*
 * Converts the maps sent over the channel into audio playlist items and picks the start index by
 * matching each map's longIdentifier to the requested now-playing id. It then passes the list to
 * FileUtil.playAudioItems to play or append.
 */
package file

import app.errors.JobManager
import app.errors.ValueConverter
import me.tortalor.capricciolib.audio.AudioPlaylistItem

internal fun startPlayOrAppendNowPlayingListItemsJob(
    items: List<Map<String, Any?>>,
    nowPlayingItemId: Long?,
    append: Boolean,
    appendTarget: Map<String, Any?>,
    jobId: Int,
) {
    var numItems = 0

    try {
        var startIndex: Int? = null
        val actualPlaylist = ArrayList<AudioPlaylistItem>()

        items.forEach {
            try {
                val curNowPlayingItemId = ValueConverter.toLong(it["longIdentifier"])

                // Conversion runs before the id check, so a map that fails to convert is skipped
                // and can never become the start index.
                val audioPlaylistItem = AudioPlaylistItem(it)

                if (curNowPlayingItemId != null && curNowPlayingItemId == nowPlayingItemId) {
                    startIndex = actualPlaylist.size
                }

                actualPlaylist.add(audioPlaylistItem)
            } catch (_: Exception) {}
        }

        // No start item was requested
        if (actualPlaylist.size > 0 && nowPlayingItemId == null) {
            startIndex = null
        }

        numItems = actualPlaylist.size

        FileUtil.playAudioItems(
            append,
            appendTarget,
            actualPlaylist,
            startIndex
        )
    } catch (_: Exception) {}

    // This runs even after a failure, and numItems stays 0 if the exception came before the count
    // was set.
    JobManager.finishJob(jobId, mapOf("numItems" to numItems))
}
