package com.norlenix.android.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface EntryDao {
    @Query("SELECT * FROM entries ORDER BY name COLLATE NOCASE")
    fun getAllEntries(): Flow<List<EntryEntity>>

    @Query("SELECT * FROM entries ORDER BY name COLLATE NOCASE")
    suspend fun getAllEntriesOnce(): List<EntryEntity>

    // Matches the query anywhere in name, login or url.
    @Query("SELECT * FROM entries WHERE name LIKE '%' || :query || '%' OR login LIKE '%' || :query || '%' OR url LIKE '%' || :query || '%' ORDER BY name COLLATE NOCASE")
    fun searchEntries(query: String): Flow<List<EntryEntity>>

    @Query("SELECT * FROM entries WHERE url LIKE '%' || :domain || '%'")
    suspend fun getEntriesForDomain(domain: String): List<EntryEntity>

    @Query("SELECT * FROM entries WHERE id = :id")
    suspend fun getEntryById(id: Int): EntryEntity?

    @Query("SELECT * FROM entries WHERE id = :id")
    fun getEntryByIdFlow(id: Int): Flow<EntryEntity?>

    @Insert
    suspend fun insertEntry(e: EntryEntity): Long

    @Update
    suspend fun updateEntry(e: EntryEntity)

    @Query("DELETE FROM entries WHERE id = :id")
    suspend fun deleteEntryById(id: Int)

    @Query("UPDATE entries SET favorite = :favorite WHERE id = :id")
    suspend fun setFavorite(id: Int, favorite: Boolean)

    @Query("SELECT COUNT(*) FROM entries")
    suspend fun getEntryCount(): Int

    @Query("DELETE FROM entries")
    suspend fun deleteAll()
}
