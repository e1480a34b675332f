/*
 * Base class for remote storage back ends. Subclasses provide listing, downloading and a two-step
 * sign-in, while this class holds shared state and the listeners that hear about sign-in. Both
 * notification methods post to the main looper, so listeners run on the main thread whatever
 * thread reports the event, and each delivery iterates over a copy of the listener list.
 */
package app.dropbox.storage

import android.os.Handler
import android.os.Looper
import file.FileUtil
import okio.BufferedSource
import java.util.Date

abstract class NetworkStorage {
    companion object {
        const val TAG = "NetworkStorage"
    }
    
    var enabled = false
    open var isSignedIn = false
    var source = FileUtil.SourceType.Unknown
    var displayName = ""
    var identifier = ""
    
    /**
     * Bound to the main looper, so the posts made by finishAuth and openAuthPage always run on the
     * UI thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    private val listeners = ArrayList<StorageListener>()
    
    interface StorageListener {
        /** Called on main thread */
        fun onAuthPage(source: FileUtil.SourceType, pageUrl: String, redirectUrl: String, useInAppBrowser: Boolean)
        /** Called on main thread */
        fun onAuthFinished(source: FileUtil.SourceType, success: Boolean, errorMessage: String?)
    }
    
    open fun loadConfig(config: Map<String, Any?>) {
        try {
            // A non-string identifier value makes the cast throw, and the catch then leaves
            // identifier unchanged.
            identifier = config["identifier"] as String? ?: ""
        } catch (_: Exception) {}
    }
    
    abstract fun listFiles(
        name: String,
        path: String,
        fileId: String,
        includeDirectories: Boolean,
        includeAudio: Boolean,
        includePlaylists: Boolean,
        includeOther: Boolean,
        includeHiddenFiles: Boolean,
        includeAllDetails: Boolean,
        sortingTarget: FileUtil.SortTarget,
        sortingOrder: FileUtil.SortOrder,
        result: (List<Map<String, Any?>>, String) -> Unit
    )
    
    abstract fun downloadFile(
        path: String,
        fileId: String,
        result: (BufferedSource?, Long, Date?, String) -> Unit
    )
    
    abstract fun startAuthorization()
    
    abstract fun handleAuthRedirect(resultUrl: String)
    
    // ========== CONCRETE METHODS ==========
    
    open fun listRootFiles(result: (String) -> Unit) {
        // Every include flag is false and the listing is discarded, so the callback receives only
        // the error string from listing the root.
        listFiles("", "/", "", false, false, false, false, false, false,
            FileUtil.SortTarget.Name, FileUtil.SortOrder.Ascending) { _, error ->
            result.invoke(error)
        }
    }
    
    /** Notify all listeners that auth finished (on main thread). */
    fun finishAuth(success: Boolean, errorMessage: String? = null) {
        mainHandler.post {
            // Iterates over a copy, so a listener can remove itself inside its callback without
            // disturbing the loop.
            for (l in ArrayList(listeners)) {
                l.onAuthFinished(source, success, errorMessage)
            }
        }
    }
    
    /** Notify all listeners to open auth page (on main thread). */
    fun openAuthPage(pageUrl: String, redirectUrl: String, useInAppBrowser: Boolean) {
        mainHandler.post {
            for (l in ArrayList(listeners)) {
                l.onAuthPage(source, pageUrl, redirectUrl, useInAppBrowser)
            }
        }
    }
    
    fun addListener(callback: StorageListener) {
        // Duplicates are not checked; a listener added twice is notified twice, and each
        // removeListener call removes one entry.
        listeners.add(callback)
    }
    
    fun removeListener(callback: StorageListener) {
        listeners.remove(callback)
    }
}
