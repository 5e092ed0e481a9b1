/*
 * Builds each home-screen widget and handles its copy taps. In each widget a title tap opens
 * MainActivity and the list rows come from WidgetService, while copy taps on a row return to this
 * same receiver as ACTION_COPY_PASSWORD broadcasts. The mutable broadcast template set here is
 * completed for each row by a fill-in intent carrying EXTRA_ENTRY_ID. onReceive reads that id and,
 * only when VaultSession reports unlocked, loads the entry from the database and passes its
 * password to ClipboardCleaner; when the vault is locked, the tap opens the app instead.
 */
package com.norlenix.android.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.RemoteViews
import com.norlenix.android.MainActivity
import com.norlenix.android.R
import com.norlenix.android.crypto.VaultSession
import com.norlenix.android.data.local.NorleNixDatabase
import com.norlenix.android.util.ClipboardCleaner
import kotlinx.coroutines.runBlocking

class NorleNixWidget : AppWidgetProvider() {

    companion object {
        /**
         * onReceive matches this action to separate copy taps from the standard widget broadcasts
         * handled by super.
         */
        const val ACTION_COPY_PASSWORD = "com.norlenix.android.COPY_PASSWORD"
        /**
         * WidgetFactory's fill-in intent uses the same key, so both sides must keep using this
         * constant.
         */
        const val EXTRA_ENTRY_ID = "entry_id"
    }

    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray
    ) {
        for (appWidgetId in appWidgetIds) {
            val views = RemoteViews(context.packageName, R.layout.norlenix_widget)

            // Tap widget title → open app
            val openIntent = Intent(context, MainActivity::class.java)
            val openPi = PendingIntent.getActivity(
                context, 0, openIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            views.setOnClickPendingIntent(R.id.widget_title, openPi)

            // Set up the ListView adapter
            val serviceIntent = Intent(context, WidgetService::class.java).apply {
                putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
                // Extras alone don't make intents differ under filterEquals, so setting data to
                // the intent's own URI form keeps the adapter intents for different appWidgetIds
                // apart.
                data = Uri.parse(toUri(Intent.URI_INTENT_SCHEME))
            }
            views.setRemoteAdapter(R.id.widget_list, serviceIntent)

            // Tap on copy button → broadcast with entry ID
            val copyIntent = Intent(context, NorleNixWidget::class.java).apply {
                action = ACTION_COPY_PASSWORD
            }
            // Template must be mutable so the fill-in entry ID is merged in
            val copyPi = PendingIntent.getBroadcast(
                context, 0, copyIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
            )
            // Views inside a collection get their clicks only through this template plus each
            // row's fill-in intent.
            views.setPendingIntentTemplate(R.id.widget_list, copyPi)

            appWidgetManager.updateAppWidget(appWidgetId, views)
            // Triggers WidgetFactory.onDataSetChanged so the list reloads its entries.
            appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetIds, R.id.widget_list)
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        // The superclass dispatches the standard widget actions, such as update, to onUpdate.
        super.onReceive(context, intent)
        if (intent.action == ACTION_COPY_PASSWORD) {
            // A missing extra yields -1, and the check below skips it, so a tap without an id
            // copies nothing.
            val entryId = intent.getIntExtra(EXTRA_ENTRY_ID, -1)
            if (entryId >= 0) {
                copyPasswordToClipboard(context, entryId)
            }
        }
    }

    private fun copyPasswordToClipboard(context: Context, entryId: Int) {
        try {
            if (!VaultSession.isUnlocked()) {
                // Vault is locked — open app to unlock
                val openIntent = Intent(context, MainActivity::class.java).apply {
                    // Starting an activity from a receiver's non-activity context requires
                    // FLAG_ACTIVITY_NEW_TASK.
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK
                }
                context.startActivity(openIntent)
                return
            }
            val db = NorleNixDatabase.getInstance(context)
            // runBlocking holds the receiver thread until the DAO query returns.
            val entry = runBlocking {
                db.entryDao().getEntryById(entryId)
            }
            // A null result means no row exists for the id, and blank passwords are not copied.
            if (entry != null && entry.password.isNotBlank()) {
                // Passes a 30 000 ms delay and a fixed clip label to ClipboardCleaner.
                ClipboardCleaner.copyWithAutoClear(
                    context = context,
                    text = entry.password,
                    label = "norleNix",
                    delayMs = 30_000L
                )
            }
        } catch (_: Exception) {
            // Failures are ignored; nothing is copied
        }
    }
}
