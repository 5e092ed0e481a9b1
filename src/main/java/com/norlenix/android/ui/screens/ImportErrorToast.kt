/*
 * Emits the localized import-error toast, with the given text as its msg argument.
 */
package com.norlenix.android.ui.screens

import com.norlenix.android.util.LocaleHelper

suspend fun importErrorToast(model: VaultViewModel, errMsg: String) {
    model._toastMessage.emit(LocaleHelper.tSync("toast_import_error", "msg" to errMsg))
}
