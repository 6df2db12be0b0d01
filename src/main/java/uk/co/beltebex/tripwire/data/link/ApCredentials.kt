package uk.co.beltebex.tripwire.data.link

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Access point settings: network name, WPA passphrase, idle timeout in
 * seconds (serialized as `idle_s`), whether the SSID is hidden, and an
 * optional token.
 */
@Serializable
data class ApCredentials(
    val ssid: String,
    val psk: String,
    @SerialName("idle_s") val idleTimeoutS: Int = 120,
    val hidden: Boolean = false,
    val token: String = "",
)
