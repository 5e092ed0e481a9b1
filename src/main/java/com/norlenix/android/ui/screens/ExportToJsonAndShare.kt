package com.norlenix.android.ui.screens

import android.content.Context
import com.norlenix.android.crypto.VaultSession
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun VaultViewModel.exportToJsonAndShare(ctx: Context, masterPassword: String, onResult: (Boolean) -> Unit) {
    try {
        // Export happens only after the master password is re-verified; a wrong password reports
        // through exportNotVerifiedBlock.
        if (!VaultSession.verifyPassword(ctx, masterPassword)) {
            withContext(Dispatchers.Main) { exportNotVerifiedBlock(onResult) }; return
        }
        // With no repository this returns without calling onResult.
        val json = repository?.exportToJson() ?: return
        val f = createTemporaryExportFile(ctx, "json"); f.writeText(json)
        shareFile(ctx, f, "application/json")
        withContext(Dispatchers.Main) { exportDoneBlock(onResult) }
    } catch (e: Exception) {
        // A failure in verify, write or share is reported on Main.
        withContext(Dispatchers.Main) { exportErrorBlock(e, onResult) }
    }
}
