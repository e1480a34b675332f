package app.effect.dao

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

object CustomEffectMigrations {

    /**
     * Version 2 keeps the custom effect list in a user-chosen order: effectOrder and its index.
     */
    val MIGRATION_1_2: Migration = object : Migration(1, 2) {
        override fun migrate(db: SupportSQLiteDatabase) {
            db.execSQL("ALTER TABLE `Effect` ADD COLUMN `effectOrder` INTEGER NOT NULL DEFAULT 0")
            db.execSQL("CREATE INDEX IF NOT EXISTS `effectOrderIndex` ON `Effect` (`effectOrder`)")
        }
    }
}
