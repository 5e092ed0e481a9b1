/*
 * Room row for one folder; the default id of 0 lets Room assign the key on insert.
 */
package com.norlenix.android.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "folders")
data class FolderEntity(
    @PrimaryKey(autoGenerate = true) val id: Int = 0,
    val name: String,
    val icon: String = "folder"
)
