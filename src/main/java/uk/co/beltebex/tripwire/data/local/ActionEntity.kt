package uk.co.beltebex.tripwire.data.local

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

/** One action of a zone; deleted with its zone. */
@Entity(
    tableName = "actions",
    foreignKeys = [
        ForeignKey(
            entity = ZoneEntity::class,
            parentColumns = ["id"],
            childColumns = ["zone_id"],
            onDelete = ForeignKey.CASCADE,
        ),
    ],
    indices = [Index("zone_id")],
)
/**
 * Deleting a zone row, or replacing it through ZoneDao's REPLACE insert, removes these rows by
 * cascade. The zone_id index serves those deletes and per-zone lookups.
 */
data class ActionEntity(
    @PrimaryKey(autoGenerate = true) val rowId: Long = 0,
    @ColumnInfo(name = "zone_id") val zoneId: String,
    val on: String,
    val type: String,
    val channel: Int,
    val mode: String,
    @ColumnInfo(name = "duration_ms") val durationMs: Int,
)
