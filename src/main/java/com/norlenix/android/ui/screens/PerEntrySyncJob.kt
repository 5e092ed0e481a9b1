package com.norlenix.android.ui.screens

import android.app.Application

import com.norlenix.android.crypto.VaultSession
import com.norlenix.android.data.VaultRepository
import com.norlenix.android.util.NextcloudSync
import com.norlenix.android.util.SecureLog

import kotlinx.coroutines.delay

suspend fun perEntrySync(model: VaultViewModel, repo: VaultRepository) {
    // Waits 3 seconds before pushing; the config and unlock checks run after the wait.
    delay(3000)
    try {
        val ctx = model.getApplication<Application>()
        if (NextcloudSync.isConfigured(ctx) && VaultSession.isUnlocked()) {
            model.syncPushPerEntry(ctx, repo)
        }
    } catch (e: Exception) {
        // Sync failures are only logged.
        SecureLog.d("NorleNix", "Per-entry sync error: ${e.message}")
    }
}
