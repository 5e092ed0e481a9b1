package com.norlenix.android.ui.navigation

import androidx.compose.material3.SnackbarHostState

/** Shows each incoming message in the given snackbar host. */
internal class NavGraphSnackbarHandler(private val snackbarHostState: SnackbarHostState) {
    suspend operator fun invoke(msg: String) {
        // Suspends until this snackbar is dismissed, so messages appear one at a time.
        snackbarHostState.showSnackbar(msg)
    }
}
