package uk.co.beltebex.tripwire.data.local

import androidx.room.Embedded
import androidx.room.Relation

/** A zone row together with its action rows. */
data class ZoneWithActions(
    @Embedded val zone: ZoneEntity,
    @Relation(parentColumn = "id", entityColumn = "zone_id")
    val actions: List<ActionEntity>,
)
