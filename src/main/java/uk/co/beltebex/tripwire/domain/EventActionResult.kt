/*
 * Serializable record of one action's outcome; channel defaults to zero when absent.
 */
package uk.co.beltebex.tripwire.domain

import kotlinx.serialization.Serializable

@Serializable
data class EventActionResult(
    val type: String,
    val channel: Int = 0,
    val result: String,
)
