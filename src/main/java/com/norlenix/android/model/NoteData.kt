/*
 * Holds a note's text; content defaults to empty and is never null.
 */
package com.norlenix.android.model

data class NoteData(
    val content: String = ""
)
