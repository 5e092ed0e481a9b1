/*
 * Posts the localized import-error toast with the detail "empty file".
 */
package com.norlenix.android.ui.screens

import com.norlenix.android.util.LocaleHelper

suspend fun VaultViewModel.emitEmptyFileError() {
    _toastMessage.emit(LocaleHelper.tSync("toast_import_error", "msg" to "empty file"))
}
