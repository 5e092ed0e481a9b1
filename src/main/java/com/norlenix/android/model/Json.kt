package com.norlenix.android.model

import com.google.gson.Gson

/**
 * Gson form of a model object (CardData, IdentityData, NoteData), as read back by
 * Gson().fromJson in toEntry.
 */
fun Any.toJson(): String = Gson().toJson(this)
