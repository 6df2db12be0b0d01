package uk.co.beltebex.tripwire.domain

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One action a zone performs when its fence is entered or exited.
 */
@Serializable
data class ZoneAction(
    /** [ON_ENTER] | [ON_EXIT]. */
    val on: String,
    /** [TYPE_RF] | [TYPE_RELAY]. */
    val type: String,
    /** Output channel, [MIN_CHANNEL]–[MAX_CHANNEL]. */
    val channel: Int = 1,
    val mode: String = MODE_PULSE,
    @SerialName("duration_ms") val durationMs: Int = 500,
) {
    /**
     * on, type and mode are plain Strings, so nothing in the type limits them to these constants.
     */
    companion object {
        const val ON_ENTER = "enter"
        const val ON_EXIT = "exit"
        const val TYPE_RF = "rf"
        const val TYPE_RELAY = "relay"
        const val MODE_PULSE = "pulse"
        const val MODE_ON = "on"
        const val MODE_OFF = "off"
        const val MODE_TOGGLE = "toggle"

        /** The two events a zone action can fire on. */
        val TRIGGERS = listOf(ON_ENTER, ON_EXIT)

        /** The four action modes a zone action can use. */
        val MODES = listOf(MODE_PULSE, MODE_ON, MODE_OFF, MODE_TOGGLE)

        /**
         * Channels count from 1; the default channel sits at the lower bound.
         */
        const val MIN_CHANNEL = 1
        const val MAX_CHANNEL = 4

        /**
         * The default durationMs of 500 lies inside this range.
         */
        const val MIN_DURATION_MS = 50

        /** 60000 ms (60 s). */
        const val MAX_DURATION_MS = 60_000
    }
}
