package com.norlenix.android.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * One vault entry. Every field has a default, so callers pass only what they know. changed is
 * epoch milliseconds of the last local change; revisionDate is the last synced revision (0 = never).
 */
@Entity(tableName = "entries")
data class EntryEntity(
    @PrimaryKey(autoGenerate = true) val id: Int = 0,
    val name: String = "",
    val type: String = "password",
    val tags: List<String> = emptyList(),
    val notes: String = "",
    val login: String = "",
    val password: String = "",
    val url: String = "",
    val strength: String = "strong",
    val folderId: Int = 0,
    val totpSecret: String = "",
    val extraData: String = "",
    val favorite: Boolean = false,
    val matchType: String = "base",
    val changed: Long = System.currentTimeMillis(),
    val syncUuid: String = "",
    val revisionDate: Long = 0L,
    val deletedDate: Long? = null,
    val syncedDate: Long = 0L
)
