/*
 * Shows the About screen with a back callback that pops the supplied controller's back stack.
 */
package com.norlenix.android.ui.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavHostController
import com.norlenix.android.ui.screens.AboutScreen

/**
 * Destination-scoped content for the About composable route.
 */
internal class AboutDestination(
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke() {
            // Keyed on the controller, so recompositions reuse one lambda.
            val onBack: () -> Unit = remember(navController) {
                { navController.popBackStack() }
            }
            AboutScreen(onBack = onBack)
    }
}
