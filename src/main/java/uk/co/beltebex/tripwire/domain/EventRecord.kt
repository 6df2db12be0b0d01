package uk.co.beltebex.tripwire.domain

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One record of a node's event log: a zone crossing (or a node event with no
 * [zone]), when and where it happened, and what its actions did.
 */
@Serializable
data class EventRecord(
    val seq: Long,
    /** Unix time in seconds. */
    val t: Long,
    /** Where [t] came from (e.g. "gps", "rtc"). */
    @SerialName("t_src") val tSrc: String = "",
    /** Zone id, or null for events not tied to a zone. */
    val zone: String? = null,
    val event: String,
    val lat: Double? = null,
    val lon: Double? = null,
    val hdop: Double? = null,
    val actions: List<EventActionResult> = emptyList(),
)
