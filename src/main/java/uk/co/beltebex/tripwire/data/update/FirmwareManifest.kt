package uk.co.beltebex.tripwire.data.update

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** The latest node firmware, as published in `firmware.json`. */
@Serializable
data class FirmwareManifest(
    val version: String,
    val notes: String = "",
    @SerialName("size_bytes") val sizeBytes: Long = 0L,
    val url: String,
    val sha256: String,
)
