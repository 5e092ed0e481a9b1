/*
 * Room access to the password history of entries. It reads one entry's records newest first,
 * either the latest alone or as a live list, and it inserts records and trims each entry to its
 * ten newest.
 */
package com.norlenix.android.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface PasswordHistoryDao {
    /**
     * id DESC breaks the tie when two records share createdAt. Returns null when the entry has no
     * history.
     */
    @Query("SELECT * FROM password_history WHERE entryId = :entryId ORDER BY createdAt DESC, id DESC LIMIT 1")
    suspend fun getLastPassword(entryId: Int): PasswordHistoryEntity?

    @Insert
    suspend fun insert(entry: PasswordHistoryEntity)

    // Deletes all but the 10 newest records of the entry.
    @Query("DELETE FROM password_history WHERE entryId = :entryId AND id NOT IN (SELECT id FROM password_history WHERE entryId = :entryId ORDER BY createdAt DESC, id DESC LIMIT 10)")
    suspend fun keepLast10(entryId: Int)

    @Query("SELECT * FROM password_history WHERE entryId = :entryId ORDER BY createdAt DESC, id DESC")
    fun getHistoryForEntry(entryId: Int): Flow<List<PasswordHistoryEntity>>
}
