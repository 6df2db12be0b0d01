package uk.co.beltebex.tripwire.data.link

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Status reported by a node: its own GNSS fix, link state, relay states
 * and the geofence zones it is currently inside.
 */
@Serializable
data class NodeStatus(
    @SerialName("fix") val fixType: Int = 0,
    @SerialName("sat") val satellites: Int = 0,
    @SerialName("hdop") val hdop: Double = 99.0,
    @SerialName("lat") val lat: Double? = null,
    @SerialName("lon") val lon: Double? = null,
    /** Uptime in seconds. */
    @SerialName("up") val uptimeS: Long = 0,
    /** PPS quality — see [PPS_UNWIRED] and friends. */
    @SerialName("pps") val pps: Int = PPS_UNWIRED,
    @SerialName("ap") val ap: Int = 0,
    @SerialName("sta") val sta: Int = STA_OFF,
    @SerialName("ip") val ip: String = "",
    @SerialName("rly") val relays: List<Int> = emptyList(),
    @SerialName("in") val insideZoneIds: List<String> = emptyList(),
) {
    /**
     * Defaults (fix 0, hdop 99.0) make a status missing those fields unusable. Only a stale PPS
     * blocks use; an unwired one does not, so a node without PPS can still have a usable fix.
     */
    val fixUsable: Boolean get() = fixType >= 1 && hdop <= 5.0 && pps != PPS_STALE

    /** "PPS locked"/"PPS lost", or null for any other PPS state. */
    val ppsLabel: String?
        get() = when (pps) {
            PPS_LIVE -> "PPS locked"
            PPS_STALE -> "PPS lost — the receiver has dropped lock"
            else -> null
        }

    companion object {
        /**
         * These are the integers carried in "pps"; renumbering them changes how received statuses
         * decode.
         */
        const val PPS_UNWIRED = 0
        const val PPS_STALE = 1
        const val PPS_LIVE = 2

        /**
         * The integers carried in "sta", under the same constraint.
         */
        const val STA_OFF = 0
        const val STA_CONNECTING = 1
        const val STA_CONNECTED = 2
    }
}
