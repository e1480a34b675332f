/*
 * Looks up the cached tag map for a file, keyed by source, source identifier, path and file id.
 * Whatever the lookup returns is posted as the success result on the main handler.
 */
package file

import io.flutter.plugin.common.MethodChannel
import tagcache.TagCacheManager

internal class GetTagCacheTask(
    private val source: String,
    private val sourceIdentifier: String,
    private val path: String,
    private val fileId: String,
    private val fileFlutterChannel: FileFlutterChannel,
    private val result: MethodChannel.Result,
) {
    operator fun invoke() {
        val tagMap = TagCacheManager.findTagMap(source, sourceIdentifier, path, fileId)
        fileFlutterChannel.mainHandler.post {
            result.success(tagMap)
        }
    }
}
