package uk.co.beltebex.tripwire.data.local

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/** A zone row; [position] keeps the order of the set. */
@Entity(tableName = "zones")
data class ZoneEntity(
    @PrimaryKey val id: String,
    val name: String,
    val lat: Double,
    val lon: Double,
    @ColumnInfo(name = "radius_m") val radiusM: Int,
    @ColumnInfo(name = "hysteresis_m") val hysteresisM: Int,
    @ColumnInfo(name = "dwell_s") val dwellS: Int,
    val colour: String,
    @ColumnInfo(name = "fill_alpha") val fillAlpha: Float,
    val icon: String,
    val enabled: Boolean,
    val position: Int,
)
