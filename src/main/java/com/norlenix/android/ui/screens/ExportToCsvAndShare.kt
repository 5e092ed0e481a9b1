/*
 * Checks the master password, exports the repository as CSV text, writes it to a temporary file
 * and shares it as text/csv. Each outcome is reported once by a toast and by onResult. Both run
 * inside Dispatchers.Main, while the check, the export and the file work run on the caller's
 * dispatcher.
 */
package com.norlenix.android.ui.screens

import android.content.Context
import com.norlenix.android.crypto.VaultSession
import com.norlenix.android.util.LocaleHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun exportToCsvAndShare(
    context: Context,
    masterPassword: String,
    viewModel: VaultViewModel,
    onResult: (Boolean) -> Unit
) {
    try {
        val isCorrect = VaultSession.verifyPassword(context, masterPassword)
        if (!isCorrect) {
            withContext(Dispatchers.Main) {
                viewModel._toastMessage.emit(LocaleHelper.tSync("login_wrong_password"))
                onResult(false)
            }
            // The early return keeps a wrong password from reaching the repository or the file
            // system.
            return
        }
        
        // With no repository this answers onResult(false).
        val repo = viewModel.repository ?: return withContext(Dispatchers.Main) { onResult(false) }
        val csvData = repo.exportToCsv()
        
        val file = viewModel.createTemporaryExportFile(context, "csv")
        file.writeText(csvData)
        viewModel.shareFile(context, file, "text/csv")
        
        withContext(Dispatchers.Main) {
            viewModel._toastMessage.emit(LocaleHelper.tSync("toast_export_csv_ready"))
            onResult(true)
        }
    } catch (e: Exception) {
        // Any exception from verifying, exporting, writing or sharing ends here, and a null
        // message becomes an empty msg argument.
        withContext(Dispatchers.Main) {
            viewModel._toastMessage.emit(LocaleHelper.tSync("toast_export_error", "msg" to (e.message ?: "")))
            onResult(false)
        }
    }
}
