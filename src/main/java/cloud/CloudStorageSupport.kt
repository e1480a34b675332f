package cloud

import app.errors.NetworkChecker
import file.FileUtil.SourceType

/**
 * What each network source can do right now. The cloud storages, FTP and WebDAV can list, open
 * and play files; a source is usable over a mobile network only once allowMobileNetwork has been
 * called. The network check is made once per source and kept until refresh/invalidate drops it.
 */
object CloudStorageSupport {
    private val lock = Any()
    private var mobileNetworkAllowed = false
    private val usable = HashMap<SourceType, Boolean>()

    fun allowMobileNetwork() = synchronized(lock) {
        mobileNetworkAllowed = true
        usable.clear()
    }

    private fun isUsable(type: SourceType): Boolean = synchronized(lock) {
        if (!(type.isCloudSource || type == SourceType.FTP || type == SourceType.WebDAV)) return false
        usable.getOrPut(type) { mobileNetworkAllowed || !NetworkChecker.isOnCellular() }
    }

    fun canPlay(type: SourceType): Boolean = isUsable(type)

    fun canOpenStream(type: SourceType): Boolean = isUsable(type)

    fun canListFiles(type: SourceType): Boolean = isUsable(type)

    /** Drops what is kept for this source, so the next call checks again. */
    fun refresh(type: SourceType) {
        synchronized(lock) { usable.remove(type) }
    }

    fun invalidate(type: SourceType) {
        refresh(type)
    }
}
