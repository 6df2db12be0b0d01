package uk.co.beltebex.tripwire.data.link

import kotlinx.serialization.Serializable

/**
 * Summary of the zone set a node holds: its [revision] and [hash], the first
 * 16 hex digits of the SHA-256 of the set's JSON.
 */
@Serializable
data class ZoneMeta(
    val revision: Int = 0,
    val hash: String = "",
)
