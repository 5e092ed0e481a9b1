package com.norlenix.android.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface CustomFieldDao {
    // Every entry's fields, for filling the entry list.
    @Query("SELECT * FROM custom_fields ORDER BY id")
    fun getAllFields(): Flow<List<CustomFieldEntity>>

    @Query("SELECT * FROM custom_fields WHERE entryId = :entryId ORDER BY id")
    fun getFieldsForEntry(entryId: Int): Flow<List<CustomFieldEntity>>

    @Query("SELECT * FROM custom_fields WHERE entryId = :entryId ORDER BY id")
    suspend fun getFieldsForEntryOnce(entryId: Int): List<CustomFieldEntity>

    @Insert
    suspend fun insertFields(fields: List<CustomFieldEntity>)

    @Query("DELETE FROM custom_fields WHERE entryId = :entryId")
    suspend fun deleteFieldsForEntry(entryId: Int)
}
