package uk.co.beltebex.tripwire.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import kotlinx.coroutines.flow.Flow

/** DAO for the zones and their actions, in the set's order. */
@Dao
abstract class ZoneDao {
    @Transaction
    @Query("SELECT * FROM zones ORDER BY position ASC")
    abstract fun observeZones(): Flow<List<ZoneWithActions>>

    @Transaction
    @Query("SELECT * FROM zones ORDER BY position ASC")
    abstract suspend fun zones(): List<ZoneWithActions>

    /**
     * Null when no zone has this id.
     */
    @Transaction
    @Query("SELECT * FROM zones WHERE id = :id")
    abstract suspend fun zone(id: String): ZoneWithActions?

    @Query("SELECT COUNT(*) FROM zones")
    abstract suspend fun zoneCount(): Int

    /** Replaces a zone and all of its actions in one transaction. */
    @Transaction
    open suspend fun saveZone(zone: ZoneEntity, actions: List<ActionEntity>) {
        // REPLACE deletes and reinserts an existing row, which cascades to its actions, so the
        // delete below then finds nothing.
        upsertZone(zone)
        deleteActions(zone.id)
        // Each action's zoneId must equal zone.id, or the foreign key rejects it.
        insertActions(actions)
    }

    /**
     * The zone's actions go with it through ON DELETE CASCADE.
     */
    @Query("DELETE FROM zones WHERE id = :id")
    abstract suspend fun deleteZone(id: String)

    @Query("DELETE FROM zones")
    abstract suspend fun deleteAllZones()

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    protected abstract suspend fun upsertZone(zone: ZoneEntity)

    @Query("DELETE FROM actions WHERE zone_id = :zoneId")
    protected abstract suspend fun deleteActions(zoneId: String)

    @Insert
    protected abstract suspend fun insertActions(actions: List<ActionEntity>)
}
