package uk.co.beltebex.tripwire.data.link

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * What a node says about itself on connect: its id (the zone set's `device_id`),
 * advertised name and firmware version.
 */
@Serializable
data class DeviceInfo(
    @SerialName("device_id") val deviceId: String,
    val name: String = "",
    val firmware: String = "",
)
