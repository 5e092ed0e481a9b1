package com.norlenix.android.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A former password of one entry. createdAt (epoch ms) orders the history, newest first.
 */
@Entity(tableName = "password_history")
data class PasswordHistoryEntity(
    @PrimaryKey(autoGenerate = true) val id: Int = 0,
    val entryId: Int,
    val password: String,
    val createdAt: Long = System.currentTimeMillis()
)
