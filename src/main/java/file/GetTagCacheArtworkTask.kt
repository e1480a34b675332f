package file

import io.flutter.plugin.common.MethodChannel
import tagcache.TagCacheManager

internal class GetTagCacheArtworkTask(
    private val thumbnailId: Int?,
    private val fileFlutterChannel: FileFlutterChannel,
    private val result: MethodChannel.Result,
) {
    operator fun invoke() {
        // A null thumbnailId is passed to the lookup as is, and its result is sent unchanged.
        val thumbnail = TagCacheManager.getArtworkThumbnail(thumbnailId)
        fileFlutterChannel.mainHandler.post {
            result.success(thumbnail)
        }
    }
}
