package uk.co.beltebex.tripwire.data.update

/** What the in-app updater is doing. */
sealed interface UpdateStatus {
    data object Idle : UpdateStatus
    data object Checking : UpdateStatus

    /** A newer release exists; not downloaded yet. */
    data class Available(val version: String, val notes: String, val sizeBytes: Long) : UpdateStatus

    /** Downloading; [progress] may be null. */
    data class Downloading(val version: String, val progress: Float?) : UpdateStatus

    /** Downloaded to [path]. */
    data class Ready(val version: String, val path: String) : UpdateStatus

    /**
     * Unlike Available and Ready, this carries only a version, with no size or path.
     */
    data class UpToDate(val version: String) : UpdateStatus

    /**
     * Only a message is kept; no version is recorded for the failure.
     */
    data class Failed(val message: String) : UpdateStatus
}
