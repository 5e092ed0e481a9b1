/*
 * Room data access for folders: a live list sorted by name without regard to case, a lookup by id,
 * insert, update and delete by id, with every write run as a suspend call.
 */
package com.norlenix.android.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface FolderDao {
    /**
     * With NOCASE, "apple" sorts before "Banana". The Flow emits the list again after each change
     * to the folders table.
     */
    @Query("SELECT * FROM folders ORDER BY name COLLATE NOCASE")
    fun getAllFolders(): Flow<List<FolderEntity>>

    @Query("SELECT * FROM folders WHERE id = :id")
    suspend fun getFolderById(id: Int): FolderEntity?

    @Insert
    suspend fun insertFolder(folder: FolderEntity)

    @Update
    suspend fun updateFolder(folder: FolderEntity)

    @Query("DELETE FROM folders WHERE id = :id")
    suspend fun deleteFolderById(id: Int)
}
