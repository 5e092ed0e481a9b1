package com.norlenix.android.ui.screens

import android.app.Application

import com.norlenix.android.crypto.VaultSession
import com.norlenix.android.data.VaultRepository
import com.norlenix.android.util.NextcloudSync
import com.norlenix.android.util.SecureLog

import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

suspend fun perEntrySync(model: VaultViewModel, repo: VaultRepository) {
    // Waits 3 seconds before pushing; the config and unlock checks run after the wait.
    delay(3000)
    try {
        val ctx = model.getApplication<Application>()
        if (NextcloudSync.isConfigured(ctx) && VaultSession.isUnlocked()) {
            // Its own row updates restart this job; the push that marks rows as synced runs to its end.
            withContext(NonCancellable) { model.syncPushPerEntry(ctx, repo) }
        }
    } catch (e: Exception) {
        // Sync failures are only logged.
        SecureLog.d("NorleNix", "Per-entry sync error: ${e.message}")
    }
}
