package uk.co.beltebex.tripwire.data.link

/** A node found by a BLE scan. */
data class DiscoveredNode(
    val name: String,
    val address: String,
)
