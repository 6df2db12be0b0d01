package uk.co.beltebex.tripwire.data.sync

/** State of the current or last transfer. */
sealed interface TransferState {
    /**
     * No transfer is running now.
     */
    data object Idle : TransferState

    /** @property step which phase is running (e.g. "Uploading firmware").
     *  @property progress fraction done when known, else null. */
    data class Working(val step: String, val progress: Float? = null) : TransferState

    data class Done(val message: String) : TransferState

    /**
     * The transfer ended unsuccessfully; message says why.
     */
    data class Failed(val message: String) : TransferState
}
