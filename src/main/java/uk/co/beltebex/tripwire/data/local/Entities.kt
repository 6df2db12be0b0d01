/*
 * Converts zones and their actions between Room rows and domain objects, and flattens event
 * records into rows.
 */
package uk.co.beltebex.tripwire.data.local

import uk.co.beltebex.tripwire.domain.EventRecord
import uk.co.beltebex.tripwire.domain.Zone
import uk.co.beltebex.tripwire.domain.ZoneAction

// ---------- mappers ----------

fun ZoneWithActions.toDomain() = Zone(
    id = zone.id, name = zone.name, lat = zone.lat, lon = zone.lon,
    radiusM = zone.radiusM, hysteresisM = zone.hysteresisM, dwellS = zone.dwellS,
    colour = zone.colour, fillAlpha = zone.fillAlpha, icon = zone.icon, enabled = zone.enabled,
    actions = actions.map { ZoneAction(it.on, it.type, it.channel, it.mode, it.durationMs) },
)

/**
 * position comes from the caller rather than the Zone; actions are mapped separately.
 */
fun Zone.toEntity(position: Int) = ZoneEntity(
    id = id, name = name, lat = lat, lon = lon, radiusM = radiusM,
    hysteresisM = hysteresisM, dwellS = dwellS, colour = colour, fillAlpha = fillAlpha,
    icon = icon, enabled = enabled, position = position,
)

/**
 * Each action row points back to its zone through zoneId.
 */
fun Zone.actionEntities(): List<ActionEntity> = actions.map {
    ActionEntity(zoneId = id, on = it.on, type = it.type, channel = it.channel,
        mode = it.mode, durationMs = it.durationMs)
}

/**
 * Actions collapse into one string, e.g. "A 1: ok, B 2: fail"; the event's zone goes into zoneId.
 */
fun EventRecord.toEntity() = EventEntity(
    seq = seq, t = t, tSrc = tSrc, zoneId = zone, event = event,
    lat = lat, lon = lon, hdop = hdop,
    actionsJoined = actions.joinToString(", ") { "${it.type} ${it.channel}: ${it.result}" },
)
