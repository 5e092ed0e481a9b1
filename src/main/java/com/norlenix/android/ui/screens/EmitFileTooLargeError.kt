/*
 * Posts the localized import-error toast with the detail "file too large".
 */
package com.norlenix.android.ui.screens

import com.norlenix.android.util.LocaleHelper

suspend fun VaultViewModel.emitFileTooLargeError() {
    _toastMessage.emit(LocaleHelper.tSync("toast_import_error", "msg" to "file too large"))
}
