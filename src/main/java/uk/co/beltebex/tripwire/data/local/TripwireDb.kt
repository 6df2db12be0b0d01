package uk.co.beltebex.tripwire.data.local

import androidx.room.Database
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/** The app's database: zones with their actions, and the cached event log. */
@Database(
    entities = [ZoneEntity::class, ActionEntity::class, EventEntity::class],
    version = 3,
    exportSchema = false,
)
/**
 * Each version step needs its Migration, e.g. a version-1 install runs 1→2 and then 2→3.
 */
abstract class TripwireDb : RoomDatabase() {
    abstract fun zoneDao(): ZoneDao
    abstract fun eventDao(): EventDao

    companion object {
        /** Version 2 caches the node's event log. */
        val MIGRATION_1_2 = object : Migration(1, 2) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // The columns, types and nullability must match EventEntity exactly, or Room's
                // schema check fails on open.
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS `events` (`seq` INTEGER NOT NULL, `t` INTEGER NOT NULL, " +
                        "`t_src` TEXT NOT NULL, `zone_id` TEXT, `event` TEXT NOT NULL, `lat` REAL, `lon` REAL, " +
                        "`hdop` REAL, `actions_joined` TEXT NOT NULL, PRIMARY KEY(`seq`))",
                )
            }
        }

        /** Version 3 gives each zone its marker icon and fill opacity. */
        val MIGRATION_2_3 = object : Migration(2, 3) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // SQLite needs a DEFAULT to add a NOT NULL column, so existing zones get 'pin' and
                // 0.22.
                db.execSQL("ALTER TABLE `zones` ADD COLUMN `icon` TEXT NOT NULL DEFAULT 'pin'")
                db.execSQL("ALTER TABLE `zones` ADD COLUMN `fill_alpha` REAL NOT NULL DEFAULT 0.22")
            }
        }
    }
}
