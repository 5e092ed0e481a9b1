/*
 * Emits the import-error toast text with "access denied" as its msg argument.
 */
package com.norlenix.android.ui.screens

import com.norlenix.android.util.LocaleHelper

suspend fun accessDeniedToast(model: VaultViewModel) {
    model._toastMessage.emit(LocaleHelper.tSync("toast_import_error", "msg" to "access denied"))
}
