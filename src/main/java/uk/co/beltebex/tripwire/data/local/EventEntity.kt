package uk.co.beltebex.tripwire.data.local

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/** A cached node event; [actionsJoined] is the actions' results as one line. */
@Entity(tableName = "events")
data class EventEntity(
    @PrimaryKey val seq: Long,
    val t: Long,
    @ColumnInfo(name = "t_src") val tSrc: String,
    @ColumnInfo(name = "zone_id") val zoneId: String?,
    val event: String,
    val lat: Double?,
    val lon: Double?,
    val hdop: Double?,
    @ColumnInfo(name = "actions_joined") val actionsJoined: String,
)
