/*
 * Builds the app's Compose navigation graph around one shared VaultViewModel. Its state flows are
 * collected once here, and the State objects are handed to each destination so every screen reads
 * the same values. Effects pass view-model toast messages to a snackbar, report biometric
 * availability once, and switch between login and the main list when the unlocked flag changes.
 * The autofill values and the autoFillHandled flag go to both the login and add destinations. A
 * document-picker launcher is also built here and passed to settings.
 */
package com.norlenix.android.ui.navigation

import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.norlenix.android.MainActivity
import com.norlenix.android.crypto.BiometricHelper
import com.norlenix.android.ui.screens.VaultViewModel
import kotlinx.coroutines.flow.collectLatest

@Composable
fun NorleNixNavGraph(
    navController: NavHostController = rememberNavController(),
    viewModel: VaultViewModel = viewModel(),
    autoFillLogin: String? = null,
    autoFillPassword: String? = null,
    autoFillDomain: String? = null,
) {
    // The State object is kept undelegated so LoginDestination receives the holder itself. The
    // delegated uiState below is what the navigation effects read.
    val uiStateState = viewModel.uiState.collectAsState()
    val uiState by uiStateState
    val entriesState = viewModel.filteredEntries.collectAsState()
    val foldersState = viewModel.folders.collectAsState()
    val folderIdState = viewModel.selectedFolderId.collectAsState()
    val sortState = viewModel.sortMode.collectAsState()
    val currentLang by viewModel.currentLang.collectAsState()
    val context = LocalContext.current
    // remember keeps one helper across recompositions instead of building a new one on each pass.
    val biometricHelper = remember { BiometricHelper(context) }

    // Tracks whether the autofill prefill has already been handled
    val autoFillHandled = remember { mutableStateOf(false) }

    // Toast messages are shown as snackbars
    val snackbarHostState = remember { SnackbarHostState() }

    // Keyed on Unit, so collection starts once when the graph enters composition. With
    // collectLatest, a new message cancels the handling of the previous one if it is still
    // running.
    LaunchedEffect(Unit) {
        viewModel.toastMessage.collectLatest { msg ->
            NavGraphSnackbarHandler(snackbarHostState)(msg)
        }
    }
    // Availability is checked only once, when the graph first composes.
    LaunchedEffect(Unit) {
        viewModel.setBiometricAvailable(biometricHelper.isBiometricAvailable())
    }

    // Navigate based on vault state
    LaunchedEffect(uiState.isUnlocked) {
        // Navigation happens only while the login screen is current. Unlocking from any other
        // route does nothing. Popping LOGIN inclusively removes it from the stack, so Back from
        // the main list does not return to login.
        if (uiState.isUnlocked && navController.currentDestination?.route == Routes.LOGIN) {
            navController.navigate(Routes.MAIN) {
                popUpTo(Routes.LOGIN) { inclusive = true }
            }
        }
    }
    // Locking on any screen but "login" (the list, or settings after a pull) goes to "login"; before
    // the graph is set there is no route yet. popUpTo(0) inclusive empties the whole back stack, so
    // Back cannot return to vault screens after locking.
    LaunchedEffect(uiState.isUnlocked) {
        if (!uiState.isUnlocked && navController.currentDestination?.route.let { it != null && it != Routes.LOGIN }) {
            navController.navigate(Routes.LOGIN) {
                popUpTo(0) { inclusive = true }
            }
        }
    }

    // File import handler for NavGraph level
    val importLauncher: () -> Unit = remember(context, viewModel) {
        {
            val intent = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
                addCategory(Intent.CATEGORY_OPENABLE)
                type = "*/*"
            }
            (context as? MainActivity)?.setImportCallback { uri ->
                viewModel.importFile(context, uri)
            }
            (context as? ComponentActivity)?.startActivityForResult(intent, MainActivity.REQUEST_IMPORT)
        }
    }

    // The container is transparent so whatever is drawn behind the scaffold shows through. The
    // content padding is not used.
    Scaffold(
        snackbarHost = { SnackbarHost(snackbarHostState) },
        containerColor = Color.Transparent,
    ) { _ ->
        NavHost(
            navController = navController,
            startDestination = Routes.LOGIN,
        ) {
            composable(Routes.LOGIN) {
                LoginDestination(context, viewModel, biometricHelper, uiStateState, autoFillLogin, autoFillPassword, navController, autoFillHandled)()
            }
            composable(Routes.MAIN) {
                VaultListDestination(viewModel, navController, entriesState, foldersState, folderIdState, sortState)()
            }
            // DETAIL requires an entryJson string argument. ADD gives the same argument a default
            // of "", so it can be opened with or without one.
            composable(Routes.DETAIL, listOf(navArgument("entryJson") { type = NavType.StringType })) {
                DetailDestination(viewModel, navController)(it)
            }
            composable(
                Routes.ADD,
                listOf(navArgument("entryJson") {
                    type = NavType.StringType
                    defaultValue = ""
                })
            ) {
                AddEntryDestination(autoFillLogin, autoFillPassword, viewModel, navController, autoFillDomain, autoFillHandled, foldersState)(it)
            }
            composable(Routes.NEXTCLOUD) { NextcloudDestination(navController, viewModel)() }
            composable(Routes.ABOUT) { AboutDestination(navController)() }
            composable(Routes.SETTINGS) { SettingsDestination(navController, viewModel, context, importLauncher, currentLang) }
        }
    }
}
