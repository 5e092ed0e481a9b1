/*
 * Pushes through NextcloudSync after checking that sync is configured. It first writes an
 * encrypted snapshot through the view model's repository, then toasts success or failure.
 */
package com.norlenix.android.ui.screens

import android.content.Context
import com.norlenix.android.util.LocaleHelper
import com.norlenix.android.util.NextcloudSync

internal class SyncPush(
    private val context: Context,
    private val viewModel: VaultViewModel
) {
    suspend operator fun invoke() {
        if (!NextcloudSync.isConfigured(context)) {
            viewModel._toastMessage.emit(LocaleHelper.tSync("toast_not_configured"))
            return
        }
        // With no repository, the push ends without any toast.
        val repo = viewModel.repository ?: return
        viewModel.persistEncryptedSnapshot(repo)
        val ok = NextcloudSync.push(context)
        val msg = if (ok) LocaleHelper.tSync("toast_pushed") else LocaleHelper.tSync("toast_push_error")
        viewModel._toastMessage.emit(msg)
    }
}
