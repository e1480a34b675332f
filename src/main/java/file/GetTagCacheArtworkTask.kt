package file

import io.flutter.plugin.common.MethodChannel
import tagcache.TagCacheManager

internal class GetTagCacheArtworkTask(
    private val thumbnailId: Int?,
    private val fileFlutterChannel: FileFlutterChannel,
    private val result: MethodChannel.Result,
) {
    operator fun invoke() {
        // A null thumbnailId finds nothing and null is sent; otherwise the lookup's result is sent unchanged.
        val thumbnail = thumbnailId?.let { TagCacheManager.getArtworkThumbnail(it) }
        fileFlutterChannel.mainHandler.post {
            result.success(thumbnail)
        }
    }
}
