package file

import io.flutter.plugin.common.MethodChannel
import tagcache.TagCacheManager

internal class GetTagCacheTask(
    private val first: String,
    private val second: String,
    private val third: String,
    private val fourth: String,
    private val fileFlutterChannel: FileFlutterChannel,
    private val result: MethodChannel.Result,
) {
    operator fun invoke() {
        // The four keys are passed through in order, and whatever the lookup returns is sent
        // unchanged.
        val tagMap = TagCacheManager.findTagMap(first, second, third, fourth)
        fileFlutterChannel.mainHandler.post {
            result.success(tagMap)
        }
    }
}
