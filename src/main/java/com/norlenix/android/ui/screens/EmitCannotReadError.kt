/*
 * Posts the localized import-error toast with the detail "cannot read".
 */
package com.norlenix.android.ui.screens

import com.norlenix.android.util.LocaleHelper

suspend fun VaultViewModel.emitCannotReadError() {
    _toastMessage.emit(LocaleHelper.tSync("toast_import_error", "msg" to "cannot read"))
}
