/*
 * Emits the JSON-export-ready toast, then calls onResult(true), without switching dispatcher.
 */
package com.norlenix.android.ui.screens

import com.norlenix.android.util.LocaleHelper

internal suspend fun reportJsonReady(viewModel: VaultViewModel, onResult: (Boolean) -> Unit) {
    viewModel._toastMessage.emit(LocaleHelper.tSync("toast_export_json_ready"))
    onResult(true)
}
