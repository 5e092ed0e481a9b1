package com.norlenix.android.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.norlenix.android.ui.screens.NextcloudConfigScreen

/**
 * Destination-scoped content for the Nextcloud integration composable route.
 */
internal class NorleNixNavGraphNextcloudContent(
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(
        AnimatedContentScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
            // Remembered per navController, so recomposition passes the screen the same lambda. It
            // is rebuilt only if the controller changes.
            val onBack: () -> Unit = remember(navController) {
                { navController.popBackStack() }
            }
            NextcloudConfigScreen(onBack = onBack)
    }
}
