package file

/**
 * What a file's source lets the user do with it.
 */
class FileCapabilities(val canCreateFile: Boolean, val canDelete: Boolean) {
    fun canCreateFile(): Boolean = canCreateFile
    fun canDeleteFile(): Boolean = canDelete
}

/**
 * Each capability is read once per call, so the map is a snapshot.
 */
fun FileCapabilities.capabilityMap(): Map<String, Boolean> {
    return mapOf(
        "canCreateFile" to canCreateFile(),
        "canDeleteFile" to canDeleteFile(),
    )
}
