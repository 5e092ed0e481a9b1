/*
 * Emits the wrong-password toast, then calls onResult(false), without switching dispatcher.
 */
package com.norlenix.android.ui.screens

import com.norlenix.android.util.LocaleHelper

internal suspend fun reportJsonWrongPassword(viewModel: VaultViewModel, onResult: (Boolean) -> Unit) {
    viewModel._toastMessage.emit(LocaleHelper.tSync("login_wrong_password"))
    onResult(false)
}
