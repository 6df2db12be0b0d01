/*
 * Room DAO for the events table: a live oldest-first stream, bulk insert, clearing, and the
 * highest stored seq.
 */
package uk.co.beltebex.tripwire.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import kotlinx.coroutines.flow.Flow

/** DAO for the persisted event log. */
@Dao
interface EventDao {
    @Query("SELECT * FROM events ORDER BY t ASC")
    fun observeEvents(): Flow<List<EventEntity>>

    /**
     * Key clashes replace the stored row.
     */
    @Transaction
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(events: List<EventEntity>)

    @Query("DELETE FROM events")
    suspend fun deleteAll()

    /**
     * MAX over an empty table yields null.
     */
    @Query("SELECT MAX(seq) FROM events")
    suspend fun highestSeq(): Long?
}
