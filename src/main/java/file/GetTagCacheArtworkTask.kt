package file

import io.flutter.plugin.common.MethodChannel
import tagcache.TagCacheManager

internal class GetTagCacheArtworkTask(
    private val tagCacheId: Int?,
    private val fileFlutterChannel: FileFlutterChannel,
    private val result: MethodChannel.Result,
) {
    operator fun invoke() {
        // A null tagCacheId finds nothing and null is sent; otherwise the lookup's result is sent unchanged.
        val thumbnail = tagCacheId?.let { TagCacheManager.getArtworkThumbnail(it) }
        fileFlutterChannel.mainHandler.post {
            result.success(thumbnail)
        }
    }
}
