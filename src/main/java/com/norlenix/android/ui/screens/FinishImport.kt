/*
 * When anything was imported, resyncs autofill entries and starts favicon fetching, then posts a
 * toast with the imported count.
 */
package com.norlenix.android.ui.screens

import android.content.Context
import com.norlenix.android.autofill.AutofillVault
import com.norlenix.android.crypto.VaultSession
import com.norlenix.android.util.LocaleHelper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

suspend fun VaultViewModel.finishImport(scope: CoroutineScope, context: Context, imported: Int) {
    if (imported > 0) {
        try {
            // A null repository returns from finishImport itself, skipping the favicon fetch and
            // the toast.
            val repo = repository ?: return
            val dataKey = VaultSession.currentDataKey()

            // Autofill sync runs only with a session data key, and its errors are ignored.
            if (dataKey != null) {
                val allEntries = repo.getEntriesForSync()

                try {
                    AutofillVault.syncAll(context, dataKey, allEntries)
                } catch (_: Exception) {
                }
            }
        } catch (_: Exception) {
        }

        // Favicons load on IO in the caller's scope and are not awaited.
        scope.launch(Dispatchers.IO) {
            syncFavicons(context)
        }
    }

    _toastMessage.emit(
        LocaleHelper.tSync(
            "toast_imported",
            "count" to imported
        )
    )
}
