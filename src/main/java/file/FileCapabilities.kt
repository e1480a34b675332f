package file

/**
 * Each capability is read once per call, so the map is a snapshot.
 */
fun FileCapabilities.capabilityMap(): Map<String, Boolean> {
    return mapOf(
        "canCreateFile" to canCreateFile(),
        "canDeleteFile" to canDeleteFile(),
    )
}
