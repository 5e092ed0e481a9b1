/*
 * Room database over four tables (entries, folders, custom fields and password history), reached
 * through one shared instance that is built on first use and can be closed and built again. Every
 * DAO comes from that instance. Converters handles the column types that Room cannot store on its
 * own.
 */
package com.norlenix.android.data.local

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters

@Database(
    entities = [EntryEntity::class, FolderEntity::class, CustomFieldEntity::class, PasswordHistoryEntity::class],
    version = 1,
    exportSchema = false
)
@TypeConverters(Converters::class)
abstract class NorleNixDatabase : RoomDatabase() {
    abstract fun entryDao(): EntryDao
    abstract fun folderDao(): FolderDao
    abstract fun customFieldDao(): CustomFieldDao
    abstract fun passwordHistoryDao(): PasswordHistoryDao

    companion object {
        @Volatile
        private var instance: NorleNixDatabase? = null

        // One shared instance on the file "norlenix.db"; opened again after closeInstance().
        fun getInstance(context: Context): NorleNixDatabase =
            instance ?: synchronized(this) {
                // This second check runs inside the lock, so two threads that both saw null still
                // build only one database. Using applicationContext keeps the instance from
                // holding on to an Activity.
                instance ?: Room.databaseBuilder(context.applicationContext, NorleNixDatabase::class.java, "norlenix.db")
                    .build().also { instance = it }
            }

        // Closes the shared instance; the data stays on disk.
        fun closeInstance() {
            // Locking on the same companion as getInstance keeps a build and a close from
            // interleaving.
            synchronized(this) {
                instance?.close()
                instance = null
            }
        }
    }
}
