/*
 * Pulls through NextcloudSync, shows a localized toast for the outcome and passes the result to
 * onDone. When sync is not configured, no pull runs, but onDone still receives NOT_CONFIGURED.
 */
package com.norlenix.android.ui.screens

import android.content.Context
import com.norlenix.android.util.LocaleHelper
import com.norlenix.android.util.NextcloudSync

internal class SyncPull(
    private val context: Context,
    private val viewModel: VaultViewModel,
    private val onDone: (String) -> Unit
) {
    suspend operator fun invoke() {
        if (!NextcloudSync.isConfigured(context)) {
            viewModel._toastMessage.emit(LocaleHelper.tSync("toast_not_configured"))
            onDone(NextcloudSync.PullResult.NOT_CONFIGURED)
            return
        }
        val result = NextcloudSync.pullWithConflictCheck(context)
        // Any result other than OK or CONFLICT gets the pull error message, including ERROR and
        // any value not listed.
        val msg = when (result) {
            NextcloudSync.PullResult.OK -> LocaleHelper.tSync("toast_pulled")
            NextcloudSync.PullResult.CONFLICT -> LocaleHelper.tSync("toast_conflict")
            NextcloudSync.PullResult.ERROR -> LocaleHelper.tSync("toast_pull_error")
            else -> LocaleHelper.tSync("toast_pull_error")
        }
        // The toast is emitted before onDone runs.
        viewModel._toastMessage.emit(msg)
        onDone(result)
    }
}
