/*
 * Supplies the rows of the widget's list. onDataSetChanged fills the entries field, and getCount
 * and getViewAt read from it. Entries are loaded only while VaultSession is unlocked; when it is
 * locked, or on any exception, the list is empty. Each row shows the name and login, attaches a
 * fill-in intent with the entry id that merges into NorleNixWidget's copy broadcast, and opens
 * MainActivity when the name is tapped.
 */
package com.norlenix.android.widget

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.widget.RemoteViews
import android.widget.RemoteViewsService
import com.norlenix.android.MainActivity
import com.norlenix.android.R
import com.norlenix.android.crypto.VaultSession
import com.norlenix.android.data.local.NorleNixDatabase
import kotlinx.coroutines.runBlocking

class WidgetFactory(private val context: Context) : RemoteViewsService.RemoteViewsFactory {

    /**
     * The row model keeps only id, name and login, so passwords are never held in the list.
     */
    data class WidgetEntry(
        val id: Int,
        val name: String,
        val login: String
    )

    /**
     * onDataSetChanged replaces this list as a whole, and it is never modified in place.
     */
    private var entries: List<WidgetEntry> = emptyList()

    override fun onCreate() {}

    /**
     * The widget host calls this synchronously, so the blocking database read below is done here
     * and not in getViewAt.
     */
    override fun onDataSetChanged() {
        try {
            if (!VaultSession.isUnlocked()) {
                entries = emptyList()
                return
            }
            val db = NorleNixDatabase.getInstance(context)
            val allEntries = runBlocking {
                db.entryDao().getAllEntriesOnce()
            }
            // Filtering runs before the cap. For example, 30 entries with 5 lacking both password
            // and login leave the first 20 of the remaining 25. Blank names get a fixed
            // placeholder.
            entries = allEntries
                .filter { it.password.isNotBlank() || it.login.isNotBlank() }
                .take(20)
                .map { entry ->
                    WidgetEntry(
                        id = entry.id,
                        name = entry.name.ifBlank { "Bez nazwy" },
                        login = entry.login
                    )
                }
        } catch (_: Exception) {
            // Show empty list on any failure
            entries = emptyList()
        }
    }

    override fun onDestroy() {
        entries = emptyList()
    }

    override fun getCount(): Int = entries.size

    override fun getViewAt(position: Int): RemoteViews {
        // A position past the end returns a blank row instead of throwing.
        if (position >= entries.size) return RemoteViews(context.packageName, R.layout.widget_entry_item)

        val entry = entries[position]
        val rv = RemoteViews(context.packageName, R.layout.widget_entry_item)
        rv.setTextViewText(R.id.widget_entry_name, entry.name)
        // A blank login is shown as a dash.
        rv.setTextViewText(R.id.widget_entry_login, entry.login.ifBlank { "—" })

        // Fill-in intent for the copy button
        val fillInIntent = Intent().apply {
            // Merged into the NorleNixWidget template broadcast, where onReceive reads this id.
            putExtra(NorleNixWidget.EXTRA_ENTRY_ID, entry.id)
        }
        rv.setOnClickFillInIntent(R.id.widget_entry_copy, fillInIntent)

        // Clicking on the entry name → open the app
        val openIntent = Intent(context, MainActivity::class.java)
        // Using entry.id as the request code gives each row its own PendingIntent, even though all
        // the open intents are equal.
        val openPi = PendingIntent.getActivity(context, entry.id, openIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        rv.setOnClickPendingIntent(R.id.widget_entry_name, openPi)

        return rv
    }

    override fun getLoadingView(): RemoteViews? = null
    override fun getViewTypeCount(): Int = 1
    /**
     * Ids are just positions and hasStableIds is false, so ids don't identify entries across
     * reloads.
     */
    override fun getItemId(position: Int): Long = position.toLong()
    override fun hasStableIds(): Boolean = false
}
