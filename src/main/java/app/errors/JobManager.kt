/*
 * Hands out increasing job ids and relays job events to registered listeners, posting every
 * notification to the main looper so listeners run on the UI thread. Results are kept per id in a
 * map guarded by the same lock as the counter: putResult stores a value, getResult reads it, and
 * finishJob posts the finished event and then drops the stored value.
 */
package app.errors

import android.os.Handler
import android.os.Looper

object JobManager {

    interface JobListener {
        fun onJobCreated(id: Int)
        fun onProgress(id: Int, ratio: Double?, info: Map<String, Any?>?)
        fun onFinished(id: Int, result: Map<String, Any?>?)
    }

    private const val TAG = "JobManager"
    private var counter = 0
    private val lock = Any()
    private val mainHandler = Handler(Looper.getMainLooper())
    private val listeners = mutableListOf<JobListener>()
    val resultMap = hashMapOf<Int, Any>()

    // The only place the counter changes.
    fun nextId(): Int = synchronized(lock) {
        // The increment runs under the lock, so concurrent callers get distinct ids starting from
        // 1. The created event is only queued here, so listeners see it on a later turn of the
        // main loop, after the id has been returned.
        counter += 1
        postCreated(counter)
        counter
    }

    private fun notifyCreated(id: Int) {
        for (l in listeners) l.onJobCreated(id)
    }

    private fun notifyProgress(id: Int, ratio: Double?, info: Map<String, Any?>) {
        for (l in listeners) l.onProgress(id, ratio, info)
    }

    private fun notifyFinished(id: Int, result: Map<String, Any?>) {
        for (l in listeners) l.onFinished(id, result)
    }

    fun postCreated(id: Int) {
        mainHandler.post { notifyCreated(id) }
    }

    fun postProgress(id: Int, ratio: Double?, info: Map<String, Any?>) {
        mainHandler.post { notifyProgress(id, ratio, info) }
    }

    fun reportFinished(id: Int, result: Map<String, Any?>) {
        mainHandler.post { notifyFinished(id, result) }
    }


    fun reportProgress(id: Int, ratio: Double?, info: Map<String, Any?>) {
        postProgress(id, ratio, info)
    }

    fun getResult(id: Int): Any? {
        return synchronized(lock) { resultMap[id] }
    }

    fun finishJob(id: Int, result: Map<String, Any?>) {
        reportFinished(id, result)
        // The entry is removed right after the post is queued, so it is already gone from
        // resultMap by the time onFinished runs on the main thread.
        synchronized(lock) { resultMap.remove(id) }
    }

    // Listeners
    fun addListener(l: JobListener) { listeners.add(l) }
    fun removeListener(l: JobListener) { listeners.remove(l) }

    fun <T: Any> putResult(id: Int, value: T) {
        synchronized(lock) { resultMap[id] = value }
    }
}
