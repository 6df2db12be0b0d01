package uk.co.beltebex.tripwire.domain

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The persisted zone configuration: the whole [zones] list plus a top-level [revision].
 */
@Serializable
data class ZoneSet(
    val schema: Int = SCHEMA_VERSION,
    val revision: Int = 0,
    @SerialName("device_id") val deviceId: String = "",
    val zones: List<Zone> = emptyList(),
) {
    /**
     * New sets default schema to SCHEMA_VERSION, so raising it changes what freshly built sets
     * record.
     */
    companion object {
        const val MAX_ZONES = 32
        const val SCHEMA_VERSION = 1
    }
}
