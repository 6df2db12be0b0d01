package uk.co.beltebex.tripwire.data.update

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** The latest app release, as published in `version.json`. */
@Serializable
data class AppManifest(
    val version: String,
    @SerialName("version_code") val versionCode: Int,
    val notes: String = "",
    @SerialName("size_bytes") val sizeBytes: Long = 0L,
    val url: String,
    val sha256: String,
)
