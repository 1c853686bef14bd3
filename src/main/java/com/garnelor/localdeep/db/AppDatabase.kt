/*
 * Provides one process-wide Room database holding the photos table, built lazily on first get and
 * upgraded from schema 1 to 2 by adding a kind column.
 */
package com.garnelor.localdeep.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

@Database(entities = [Photo::class], version = 2, exportSchema = false)
abstract class AppDatabase : RoomDatabase() {
    abstract fun photoDao(): PhotoDao

    companion object {
        /**
         * Volatile so a thread reading it outside the lock sees a fully built instance.
         */
        @Volatile private var instance: AppDatabase? = null

        private val MIGRATION_1_2 = object : Migration(1, 2) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // existing rows get the default kind "photo"
                db.execSQL("ALTER TABLE photos ADD COLUMN kind TEXT NOT NULL DEFAULT 'photo'")
            }
        }

        /**
         * The second null check inside the lock stops two racing threads from each building a
         * database.
         */
        fun get(context: Context): AppDatabase = instance ?: synchronized(this) {
            instance ?: Room.databaseBuilder(
                context.applicationContext, AppDatabase::class.java, "localdeep.db"
            )
                .addMigrations(MIGRATION_1_2)
                .build().also { instance = it }
        }
    }
}
