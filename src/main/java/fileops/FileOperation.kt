/*
 * Counts successful and failed steps of a file operation that subclasses carry out in run, and
 * passes snapshots of those counts to registered listeners on the Android main thread. Each notify
 * method reads the counts into locals, holding the lock in three of the four, and then posts a
 * runnable to a main-looper Handler, so callbacks run later with the values from the call. The
 * size of results is reported as the remaining count, or as the canceled count at the end.
 * ProgressForwarder turns the callbacks into JobManager progress and finish reports for one job
 * id.
 */
package fileops

import android.os.Handler
import android.os.Looper
import app.errors.JobManager

abstract class FileOperation {
    interface ProgressListener {
        fun onProgress(numSuccessful: Int, numFailed: Int, numRemaining: Int, name: String?, currentBytes: Long?, totalBytes: Long?)
        fun onResult(numSuccessful: Int, numFailed: Int)
        fun onResultWithCancel(numSuccessful: Int, numFailed: Int, numCanceled: Int)
        fun onRemaining(numRemaining: Int)
    }

    /**
     * Bound to the main looper, so every listener callback runs on the main thread whichever
     * thread called the notify method.
     */
    private val handler = Handler(Looper.getMainLooper())

    private val listeners: MutableList<ProgressListener> = mutableListOf()
    var successCount = 0
    var failedCount = 0

    /**
     * Its size is sent as numRemaining by notifyFileProgress and notifyRemaining, and as
     * numCanceled by notifyProgressCounts.
     */
    val results = ArrayList<Map<String, Any>>()

    val lock: Any = Any()

    abstract fun run()

    fun notifyProgressCounts() {
        synchronized(lock) {
            // Copied inside the lock so the posted lambda reports the counts as of this call, not
            // as of when the main thread runs it.
            val s = successCount
            val f = failedCount
            // Entries still in the list are reported as canceled
            val n = results.size
            handler.post {
                // The listeners list is read when the runnable runs, so a listener added after the
                // post but before it runs still gets the callback.
                for (cb in listeners) {
                    cb.onResultWithCancel(s, f, n)
                }
            }
        }
    }

    fun notifyCounts() {
        synchronized(lock) {
            val s = successCount
            val f = failedCount
            handler.post {
                for (cb in listeners) {
                    cb.onResult(s, f)
                }
            }
        }
    }

    fun notifyFileProgress(name: String?, currentBytes: Long?, totalBytes: Long?) {
        synchronized(lock) {
            val s = successCount
            val f = failedCount
            val n = results.size
            handler.post {
                for (cb in listeners) {
                    cb.onProgress(s, f, n, name, currentBytes, totalBytes)
                }
            }
        }
    }

    fun notifyRemaining() {
        val n = results.size
        handler.post {
            for (cb in listeners) {
                cb.onRemaining(n)
            }
        }
    }

    fun addListener(callback: ProgressListener) {
        listeners.add(callback)
    }

    /**
     * Adds a listener that forwards progress to [JobManager] under the given [jobId].
     */
    fun addReportingListener(jobId: Int) {
        addListener(ProgressForwarder(jobId))
    }

    private class ProgressForwarder(private val jobId: Int) : ProgressListener {
        override fun onProgress(numSuccessful: Int, numFailed: Int, numRemaining: Int, name: String?, currentBytes: Long?, totalBytes: Long?) {
            // Example: 2 successful, 1 failed and 1 remaining give total 4 and progress 0.75; with
            // the current file at 50 of 100 bytes, 0.5 / 4 = 0.125 is added, giving 0.875. A total
            // of 0 leaves progress at 0.0.
            val total = numSuccessful + numFailed + numRemaining
            var progress = 0.0
            if (total > 0) {
                progress += (numSuccessful + numFailed) / total.toDouble()
                if (currentBytes != null && totalBytes != null && totalBytes > 0) {
                    progress += currentBytes / totalBytes.toDouble() / total.toDouble()
                }
            }
            JobManager.reportProgress(
                jobId,
                progress,
                mapOf(
                    "numSuccessful" to numSuccessful,
                    "numFailed" to numFailed,
                    "numRemaining" to numRemaining,
                    "name" to name,
                    "currentBytes" to currentBytes,
                    "totalBytes" to totalBytes
                )
            )
        }

        override fun onResult(numSuccessful: Int, numFailed: Int) {
            JobManager.finishJob(jobId, mapOf("numSuccessful" to numSuccessful, "numFailed" to numFailed))
        }

        override fun onResultWithCancel(numSuccessful: Int, numFailed: Int, numCanceled: Int) {
            JobManager.finishJob(jobId, mapOf("numSuccessful" to numSuccessful, "numFailed" to numFailed, "numCanceled" to numCanceled))
        }

        override fun onRemaining(numRemaining: Int) {
            // Sends progress 0.0 together with the remaining count.
            JobManager.reportProgress(jobId, 0.0, mapOf("numRemaining" to numRemaining))
        }
    }

    open fun reset() {
        synchronized(lock) {
            successCount = 0
            failedCount = 0
        }
        // Called after the lock is released; reset clears the counts but leaves results as it is,
        // so the size reported here is unchanged.
        notifyRemaining()
    }

    companion object {
        const val TAG = "FileOperation"
    }
}
