package com.norlenix.android.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A named extra field of one entry; entryId is the owning EntryEntity's id.
 */
@Entity(tableName = "custom_fields")
data class CustomFieldEntity(
    @PrimaryKey(autoGenerate = true) val id: Int = 0,
    val entryId: Int,
    val name: String,
    val value: String,
    val fieldType: String
)
