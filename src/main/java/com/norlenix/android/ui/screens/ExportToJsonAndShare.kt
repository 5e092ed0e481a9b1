/*
 * Exports the vault as JSON after re-checking the master password, writes it to a temporary file,
 * shares that file, and reports the outcome through onResult on the main thread.
 */
package com.norlenix.android.ui.screens

import android.content.Context
import com.norlenix.android.crypto.VaultSession
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun VaultViewModel.exportToJsonAndShare(ctx: Context, masterPassword: String, onResult: (Boolean) -> Unit) {
    try {
        // Export happens only after the master password is re-verified; a wrong password reports
        // through reportJsonWrongPassword.
        if (!VaultSession.verifyPassword(ctx, masterPassword)) {
            withContext(Dispatchers.Main) { reportJsonWrongPassword(this@exportToJsonAndShare, onResult) }; return
        }
        // With no repository this answers onResult(false).
        val json = repository?.exportToJson() ?: return withContext(Dispatchers.Main) { onResult(false) }
        // The temporary file gets a json extension and is fully written before shareFile receives
        // it.
        val f = createTemporaryExportFile(ctx, "json"); f.writeText(json)
        shareFile(ctx, f, "application/json")
        withContext(Dispatchers.Main) { reportJsonReady(this@exportToJsonAndShare, onResult) }
    } catch (e: Exception) {
        // Any exception from verifying, exporting, writing or sharing is reported through
        // reportJsonError rather than escaping to the caller.
        withContext(Dispatchers.Main) { reportJsonError(this@exportToJsonAndShare, e, onResult) }
    }
}
