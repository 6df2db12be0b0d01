/*
 * Builds the app's single Room database, registering the version 1→2 and 2→3 migrations, and
 * exposes its DAOs and the application Context to Hilt's singleton graph.
 */
package uk.co.beltebex.tripwire.di

import android.content.Context
import androidx.room.Room
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton
import uk.co.beltebex.tripwire.data.local.EventDao
import uk.co.beltebex.tripwire.data.local.TripwireDb
import uk.co.beltebex.tripwire.data.local.ZoneDao

@Module
@InstallIn(SingletonComponent::class)
object AppModule {
    /**
     * Singleton so every DAO comes from one database; a stored version lacking a migration path
     * makes Room fail at open.
     */
    @Provides @Singleton
    fun database(@ApplicationContext context: Context): TripwireDb =
        Room.databaseBuilder(context, TripwireDb::class.java, "tripwire.db")
            .addMigrations(TripwireDb.MIGRATION_1_2, TripwireDb.MIGRATION_2_3)
            .build()

    @Provides fun zoneDao(db: TripwireDb): ZoneDao = db.zoneDao()
    @Provides fun eventDao(db: TripwireDb): EventDao = db.eventDao()

    @Provides @Singleton
    fun context(@ApplicationContext context: Context): Context = context
}
