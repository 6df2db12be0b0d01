/*
 * Checks a zone set and collects every rule violation as a Problem instead of stopping at the
 * first one. validate runs the set-level checks, then passes each zone to validateZone with the
 * prefix "zones[i]". validateZone passes each action to validateAction with "actions[i]" appended,
 * so paths read like "zones[2].actions[0].channel". An empty result means the input passed.
 */
package uk.co.beltebex.tripwire.domain

/**
 * Validation rules for a zone set. Checks common to a whole set (schema
 * version == 1, revision >= 0, zone count <= 32, unique ids) are applied by
 * validate(); per-zone/action rules are exposed separately.
 */
object Validation {

    /**
     * path locates the offending field in the set; message is text for a person to read.
     */
    data class Problem(val path: String, val message: String)

    private val ID_RE = Regex("^z-[0-9a-f]{4}$")
    private val COLOUR_RE = Regex("^#[0-9A-Fa-f]{6}$")

    /** Validate a whole zone set. */
    fun validate(set: ZoneSet): List<Problem> = buildList {
        if (set.schema != ZoneSet.SCHEMA_VERSION) add(Problem("schema", "unsupported schema ${set.schema}"))
        if (set.revision < 0) add(Problem("revision", "must not be negative"))
        if (set.zones.size > ZoneSet.MAX_ZONES) add(Problem("zones", "at most 32 zones"))
        /**
         * seen.add returns false for an id that is already present, so only the second and later
         * copies of an id are reported, each at its own index.
         */
        val seen = mutableSetOf<String>()
        set.zones.forEachIndexed { i, z ->
            val p = "zones[$i]"
            if (!seen.add(z.id)) add(Problem("$p.id", "duplicate zone id ${z.id}"))
            // Zone checks still run for duplicated zones and when the zone count is over the
            // limit.
            addAll(validateZone(z, p))
        }
    }

    /** Validate a single zone. Paths are prefixed. */
    fun validateZone(z: Zone, path: String = "zone"): List<Problem> = buildList {
        if (!ID_RE.matches(z.id)) add(Problem("$path.id", "must match z-XXXX (4 hex)"))
        // isBlank also rejects names made only of whitespace.
        if (z.name.isBlank() || z.name.length > 32) add(Problem("$path.name", "1–32 characters"))
        if (z.lat !in -90.0..90.0) add(Problem("$path.lat", "must be -90..90"))
        if (z.lon !in -180.0..180.0) add(Problem("$path.lon", "must be -180..180"))
        if (z.radiusM !in Zone.MIN_RADIUS_M..Zone.MAX_RADIUS_M) add(Problem("$path.radius_m", "must be 25–20000 m"))
        // Kotlin ranges are inclusive at both ends, so a hysteresis of 0 passes.
        if (z.hysteresisM !in 0..Zone.MAX_HYSTERESIS_M) add(Problem("$path.hysteresis_m", "must be 0–500 m"))
        if (z.dwellS !in 0..Zone.MAX_DWELL_S) add(Problem("$path.dwell_s", "must be 0–3600 s"))
        if (!COLOUR_RE.matches(z.colour)) add(Problem("$path.colour", "must be #RRGGBB"))
        if (z.fillAlpha !in Zone.MIN_FILL_ALPHA..Zone.MAX_FILL_ALPHA) add(Problem("$path.fill_alpha", "must be 0.05–0.8"))
        if (z.actions.size > Zone.MAX_ACTIONS) add(Problem("$path.actions", "at most 4 actions"))
        // Every action is still checked even when the count check above has failed.
        z.actions.forEachIndexed { i, a -> addAll(validateAction(a, "$path.actions[$i]")) }
    }

    fun validateAction(a: ZoneAction, path: String): List<Problem> = buildList {
        if (a.on !in ZoneAction.TRIGGERS) add(Problem("$path.on", "must be enter or exit"))
        if (a.type != ZoneAction.TYPE_RELAY && a.type != ZoneAction.TYPE_RF) add(Problem("$path.type", "must be relay or rf"))
        if (a.channel !in ZoneAction.MIN_CHANNEL..ZoneAction.MAX_CHANNEL) add(Problem("$path.channel", "must be 1–4"))
        if (a.mode !in ZoneAction.MODES) add(Problem("$path.mode", "must be one of ${ZoneAction.MODES}"))
        // durationMs is checked only in pulse mode, and any other mode ignores it.
        if (a.mode == ZoneAction.MODE_PULSE && a.durationMs !in ZoneAction.MIN_DURATION_MS..ZoneAction.MAX_DURATION_MS) {
            add(Problem("$path.duration_ms", "must be 50–60000 ms"))
        }
    }
}
