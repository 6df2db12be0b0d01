package uk.co.beltebex.tripwire.data.link

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Summary of a node's event log: how many records it holds and their sequence numbers. */
@Serializable
data class EventMeta(
    val count: Int = 0,
    @SerialName("oldest_seq") val oldestSeq: Long = 0L,
    @SerialName("newest_seq") val newestSeq: Long = 0L,
)
