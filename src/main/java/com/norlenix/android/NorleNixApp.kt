/*
 * Application entry point that, at process start, loads the persisted auto-lock timeout into a
 * static field before anything else runs. It then initialises locale handling and removes leftover
 * export files. Finally it registers the high-importance notification channel used for autofill
 * save prompts.
 */
package com.norlenix.android

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import com.norlenix.android.ui.screens.VaultViewModel
import com.norlenix.android.util.ExportCleanupWorker
import com.norlenix.android.util.LocaleHelper
import com.norlenix.android.util.SettingsPrefs

class NorleNixApp : Application() {

    companion object {
        /**
         * Id under which the channel is registered; any notification posted to this channel must
         * use the same string.
         */
        const val CHANNEL_AUTOFILL_SAVE = "autofill_save"
    }

    override fun onCreate() {
        super.onCreate()
        // Apply persisted auto-lock timeout before anything else
        VaultViewModel.autoLockMinutes = SettingsPrefs.getAutoLockMinutes(this)
        LocaleHelper.init(this)
        // Clean stale export files from previous sessions
        ExportCleanupWorker.cleanupStale(this)
        createNotificationChannels()
    }

    private fun createNotificationChannels() {
        val channel = NotificationChannel(
            CHANNEL_AUTOFILL_SAVE,
            getString(R.string.channel_autofill_save_name),
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = getString(R.string.channel_autofill_save_desc)
        }
        val manager = getSystemService(NotificationManager::class.java)
        manager.createNotificationChannel(channel)
    }
}
