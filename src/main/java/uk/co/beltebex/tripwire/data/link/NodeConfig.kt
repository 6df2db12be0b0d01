/*
 * Holds the node's settings as a serializable value where every field has a default, so a payload
 * that omits keys still decodes.
 */
package uk.co.beltebex.tripwire.data.link

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The node's configuration, exchanged with snake_case keys.
 */
@Serializable
data class NodeConfig(
    @SerialName("ble_name") val bleName: String = "",
    @SerialName("ble_window_s") val bleWindowS: Int = 60,
    @SerialName("ble_after_window") val bleAfterWindow: String = AFTER_OFF,
    @SerialName("ap_hidden") val apHidden: Boolean = true,
    @SerialName("ap_max_clients") val apMaxClients: Int = 1,
    @SerialName("relay_active_high") val relayActiveHigh: Boolean = false,
    @SerialName("bridge_persistent") val bridgePersistent: Boolean = true,
    @SerialName("wifi_mode") val wifiMode: String = WIFI_AP,
    @SerialName("sta_ssid") val staSsid: String = "",
    @SerialName("sta_psk") val staPsk: String? = null,
    @SerialName("sta_psk_set") val staPskSet: Boolean = false,
) {
    companion object {
        /**
         * Values used for bleAfterWindow, which defaults to AFTER_OFF.
         */
        const val AFTER_OFF = "off"
        const val AFTER_PAIRED = "paired"

        /**
         * Values used for wifiMode, which defaults to WIFI_AP.
         */
        const val WIFI_AP = "ap"
        const val WIFI_AP_STA = "ap_sta"

        /**
         * Bounds in seconds for bleWindowS; the constructor does not clamp to them, and the
         * default of 60 lies inside.
         */
        const val MIN_WINDOW_S = 15
        const val MAX_WINDOW_S = 3600
    }
}
