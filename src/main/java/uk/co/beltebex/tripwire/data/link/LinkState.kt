package uk.co.beltebex.tripwire.data.link

/**
 * Where the phone currently is in joining a node's network.
 */
sealed interface LinkState {
    data object Disconnected : LinkState
    data object Connecting : LinkState
    /**
     * Connected carries the device's info; Failed carries a readable reason.
     */
    data class Connected(val info: DeviceInfo) : LinkState
    data class Failed(val reason: String) : LinkState
}
