package com.norlenix.android.ui.navigation

import com.norlenix.android.model.Entry
import com.google.gson.Gson
import java.net.URLEncoder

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
     * Serialized to JSON and URL-encoded so it fits one path segment.
     */
    fun detail(entry: Entry): String {
        val encoded = URLEncoder.encode(Gson().toJson(entry), "UTF-8")
        return "detail/$encoded"
    }

    /**
     * Null gives an empty argument, which the add route treats as a new entry.
     */
    fun addEdit(entry: Entry? = null): String {
        val encoded = if (entry != null) URLEncoder.encode(Gson().toJson(entry), "UTF-8") else ""
        return "add?entryJson=$encoded"
    }
}
