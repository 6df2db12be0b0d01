/*
 * Holds one page of event records decoded by kotlinx.serialization, mapping snake_case
 * sequence-bound keys.
 */
package uk.co.beltebex.tripwire.domain

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Defaults let absent keys decode to an empty page, gap false, and zero sequence bounds.
 */
@Serializable
data class EventPage(
    val events: List<EventRecord> = emptyList(),
    val gap: Boolean = false,
    @SerialName("oldest_seq")
    val oldestSeq: Long = 0L,
    @SerialName("newest_seq")
    val newestSeq: Long = 0L,
)
