package com.norlenix.android.ui.navigation

import android.net.Uri
import com.norlenix.android.model.Entry
import com.google.gson.Gson

object Routes {
    const val MAIN = "main"
    const val SETTINGS = "settings"
    const val ABOUT = "about"
    const val NEXTCLOUD = "nextcloud"
    const val LOGIN = "login"
    const val DETAIL = "detail/{entryJson}"
    /**
     * Optional query argument. It is omitted or empty when adding.
     */
    const val ADD = "add?entryJson={entryJson}"

    /**
     * Serialized to JSON and URL-encoded so it fits one path segment. Uri.encode writes a space as
     * %20 and leaves no '+', so Navigation's own decoding gives back the exact JSON.
     */
    fun detail(entry: Entry): String {
        val encoded = Uri.encode(Gson().toJson(entry))
        return "detail/$encoded"
    }

    /**
     * Null gives an empty argument, which the add route treats as a new entry.
     */
    fun addEdit(entry: Entry? = null): String {
        val encoded = if (entry != null) Uri.encode(Gson().toJson(entry)) else ""
        return "add?entryJson=$encoded"
    }
}
