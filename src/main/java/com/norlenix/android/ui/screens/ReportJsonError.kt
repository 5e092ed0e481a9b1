/*
 * Emits the export-error toast carrying the exception message, empty if null, then calls
 * onResult(false).
 */
package com.norlenix.android.ui.screens

import com.norlenix.android.util.LocaleHelper

internal suspend fun reportJsonError(
    viewModel: VaultViewModel,
    e: Exception,
    onResult: (Boolean) -> Unit
) {
    viewModel._toastMessage.emit(LocaleHelper.tSync("toast_export_error", "msg" to (e.message ?: "")))
    onResult(false)
}
