/*
 * Shows the Nextcloud configuration screen with two callbacks: back pops the controller's back
 * stack, and sync launches a per-entry pull on the view model, passing the current Android context
 * and the screen's String-taking completion callback.
 */
package com.norlenix.android.ui.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewModelScope
import androidx.navigation.NavHostController
import com.norlenix.android.ui.screens.NextcloudConfigScreen
import com.norlenix.android.ui.screens.VaultViewModel
import com.norlenix.android.ui.screens.syncPullPerEntry
import kotlinx.coroutines.launch

/**
 * Destination-scoped content for the Nextcloud integration composable route.
 */
internal class NextcloudDestination(
    private val navController: NavHostController,
    private val viewModel: VaultViewModel
) {
    @Composable
    operator fun invoke() {
            val onBack: () -> Unit = remember(navController) {
                { navController.popBackStack() }
            }
            // Read here because a composition local is readable only during composition; it is
            // captured by the sync lambda and keys its remember, so a new context gives a new
            // lambda.
            val context = LocalContext.current
            // The per-entry sync runs in the view model's scope, as its other sync jobs do.
            val onSync: ((String) -> Unit) -> Unit = remember(viewModel, context) {
                { onDone -> viewModel.viewModelScope.launch { viewModel.syncPullPerEntry(context, onDone) } }
            }
            NextcloudConfigScreen(onBack = onBack, onSync = onSync)
    }
}
