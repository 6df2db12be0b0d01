/*
 * Checks the rules in Validation for zones, actions and whole zone sets by comparing the set of
 * field paths that each check reports. One valid zone and one relay pulse are the base values, and
 * each test varies them. Values one step past a limit must be reported, and the limits themselves
 * must pass. Nested problems are addressed by path, as in zones[1].radius_m or
 * zone.actions[1].channel.
 */
package uk.co.beltebex.tripwire.domain

import org.junit.Assert.assertEquals
import org.junit.Test

class ValidationTest {
    private val good = Zone(id = "z-0a1f", name = "Gate", lat = 53.48, lon = -2.24, radiusM = 150)
    private val pulse = ZoneAction(ZoneAction.ON_ENTER, ZoneAction.TYPE_RELAY, channel = 1, durationMs = 500)

    /**
     * Only the paths are compared, as a set, so order, duplicates and message wording don't affect
     * the result.
     */
    private fun paths(problems: List<Validation.Problem>) = problems.map { it.path }.toSet()

    @Test
    fun zoneRules() {
        // The base zone with one relay pulse gives no problems.
        assertEquals(emptySet<String>(), paths(Validation.validateZone(good.copy(actions = listOf(pulse)))))
        // Every field is one step outside its range, for example a radius of 24 against a minimum
        // of 25, a dwell of 3601 against 3600, and five actions where four is the most allowed.
        val bad = good.copy(
            id = "zone-1", name = " ", lat = 91.0, lon = -181.0, radiusM = 24, hysteresisM = 501,
            dwellS = 3601, colour = "red", fillAlpha = 0.9f, actions = List(5) { pulse },
        )
        assertEquals(
            setOf("zone.id", "zone.name", "zone.lat", "zone.lon", "zone.radius_m", "zone.hysteresis_m",
                "zone.dwell_s", "zone.colour", "zone.fill_alpha", "zone.actions"),
            paths(Validation.validateZone(bad)),
        )
        // the bounds themselves are allowed
        val edges = good.copy(name = "x".repeat(32), lat = -90.0, lon = 180.0, radiusM = 20000, hysteresisM = 0,
            dwellS = 3600, fillAlpha = 0.05f)
        assertEquals(emptySet<String>(), paths(Validation.validateZone(edges)))
        // 33 characters is refused, so 32 is the longest name.
        assertEquals(setOf("zone.name"), paths(Validation.validateZone(good.copy(name = "x".repeat(33)))))
    }

    @Test
    fun actionRules() {
        // The 10 ms duration isn't reported because mode is "blink", not a pulse, and channel 5 is
        // out of range.
        val bad = ZoneAction(on = "near", type = "siren", channel = 5, mode = "blink", durationMs = 10)
        assertEquals(setOf("a.on", "a.type", "a.channel", "a.mode"), paths(Validation.validateAction(bad, "a")))
        // 60_001 ms is one past the longest pulse allowed.
        assertEquals(setOf("a.duration_ms"), paths(Validation.validateAction(pulse.copy(durationMs = 60_001), "a")))
        // the pulse length only counts for pulses
        assertEquals(emptySet<String>(), paths(Validation.validateAction(pulse.copy(mode = "on", durationMs = 0), "a")))
        val inZone = Validation.validateZone(good.copy(actions = listOf(pulse, pulse.copy(channel = 0))))
        // The second action's channel 0 is refused, and its path is prefixed with the index of the
        // action in the zone.
        assertEquals(setOf("zone.actions[1].channel"), paths(inZone))
    }

    @Test
    fun setRules() {
        // Schema 2 and revision -1 are refused. zones[1] is a copy with the same id, so its id is
        // reported as a duplicate, along with its radius of 10.
        val set = ZoneSet(schema = 2, revision = -1, zones = listOf(good, good.copy(radiusM = 10)))
        assertEquals(
            setOf("schema", "revision", "zones[1].id", "zones[1].radius_m"),
            paths(Validation.validate(set)),
        )
        // 33 zones with distinct ids z-0000 to z-0020 are one too many, and this is reported once,
        // on "zones".
        val many = ZoneSet(zones = List(33) { good.copy(id = "z-%04x".format(it)) })
        assertEquals(setOf("zones"), paths(Validation.validate(many)))
    }
}
