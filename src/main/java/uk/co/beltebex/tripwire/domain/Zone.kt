package uk.co.beltebex.tripwire.domain

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A geofence: a circle on the map, together with the zone's [actions].
 */
@Serializable
data class Zone(
    val id: String,
    val name: String,
    /** Centre coordinates. */
    val lat: Double,
    val lon: Double,
    /** Radius in metres. */
    @SerialName("radius_m")
    val radiusM: Int,
    /** Hysteresis in metres. */
    @SerialName("hysteresis_m")
    val hysteresisM: Int = DEFAULT_HYSTERESIS_M,
    /** Dwell time in seconds. 0 = none. */
    @SerialName("dwell_s")
    val dwellS: Int = 0,
    /** Hex colour. */
    val colour: String = DEFAULT_COLOUR,
    /** Opacity of the fill. */
    @SerialName("fill_alpha")
    val fillAlpha: Float = DEFAULT_FILL_ALPHA,
    /** Pin icon name. */
    val icon: String = DEFAULT_ICON,
    val enabled: Boolean = true,
    val actions: List<ZoneAction> = emptyList(),
) {

    /**
     * These defaults also fill in any keys missing from a serialized zone, so changing one changes
     * how stored zones without that key load.
     */
    companion object {
        const val DEFAULT_HYSTERESIS_M = 15
        const val DEFAULT_COLOUR = "#C25A3C"
        const val DEFAULT_FILL_ALPHA = 0.22f
        const val DEFAULT_ICON = "pin"

        /**
         * Bounds use the units of the matching fields: metres for radius and hysteresis, seconds
         * for dwell.
         */
        const val MIN_RADIUS_M = 25
        const val MAX_RADIUS_M = 20000
        const val MAX_HYSTERESIS_M = 500
        const val MAX_DWELL_S = 3600
        const val MIN_FILL_ALPHA = 0.05f
        const val MAX_FILL_ALPHA = 0.8f
        const val MAX_ACTIONS = 4

        /**
         * At 150 metres, this default lies within 25 to 20000.
         */
        const val DEFAULT_RADIUS_M = 150

        /** Random id of the form "z-" followed by four lowercase hex digits. */
        fun newId(): String = String.format("z-%04x", (0..0xFFFF).random())
    }
}
