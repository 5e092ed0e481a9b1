/*
 * Renders the login screen from the vault view model's UI state and wires its three unlock paths:
 * master password, biometric decryption of a stored key, and PIN via quick unlock. Each callback
 * is remembered, so recomposition reuses the same lambda until one of its keys changes. PIN
 * failures go into a local error state that is shown only when the view model has no error of its
 * own. Once the vault is unlocked with both autofill values present and not yet handled, it
 * navigates to the add route.
 */
package com.norlenix.android.ui.navigation

import android.content.Context
import androidx.biometric.BiometricPrompt
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.fragment.app.FragmentActivity
import androidx.navigation.NavHostController
import com.norlenix.android.crypto.BiometricHelper
import com.norlenix.android.crypto.BiometricKeyStore
import com.norlenix.android.crypto.VaultSession
import com.norlenix.android.ui.screens.LoginScreen
import com.norlenix.android.ui.screens.VaultUiState
import com.norlenix.android.ui.screens.VaultViewModel
import com.norlenix.android.util.LocaleHelper
import com.norlenix.android.util.QuickUnlock

/** Content filler for the Login composable in the nav graph. */
internal class LoginDestination(
    private val context: Context,
    private val viewModel: VaultViewModel,
    private val biometricHelper: BiometricHelper,
    private val uiState: State<VaultUiState>,
    private val autoFillLogin: String?,
    private val autoFillPassword: String?,
    private val navController: NavHostController,
    private val autoFillHandled: MutableState<Boolean>
) {
    @Composable
    operator fun invoke() {
        // Read on every composition rather than remembered, so a change in quick unlock settings
        // shows on the next recomposition.
        val quickUnlockEnabled = QuickUnlock.isEnabled(context)
        val pinErrorState = remember { mutableStateOf<String?>(null) }
        val loading = uiState.value.isLoading
        val firstRun = uiState.value.needsSetup
        // The biometric option needs both device support from the UI state and a key already
        // enabled in BiometricKeyStore.
        val biometricAvailable = uiState.value.biometricAvailable && BiometricKeyStore.isEnabled(context)
        // The view model's message wins, so the PIN error appears only while errorMessage is null.
        val error = uiState.value.errorMessage ?: pinErrorState.value
        val onPasswordSubmit = remember<(String) -> Unit>(viewModel) {
            { password -> pinErrorState.value = null; viewModel.unlockWithPassword(password) { } }
        }
        val onBiometric = remember<() -> Unit>(context, biometricHelper, viewModel) {
            {
                val activity = context as? FragmentActivity
                val cipher = BiometricKeyStore.decryptCipher(context)
                // Without a FragmentActivity context or a cipher, tapping the biometric option
                // does nothing.
                if (activity != null && cipher != null) {
                    // Errors are ignored; the vault opens only when finishUnlock yields a data
                    // key, and the session is unlocked before the view model is told.
                    biometricHelper.authenticateForCrypto(activity, BiometricPrompt.CryptoObject(cipher), onSuccess = { crypto ->
                        val dataKey = crypto.cipher?.let { BiometricKeyStore.finishUnlock(context, it) }
                        if (dataKey != null) { VaultSession.unlockWithDataKey(dataKey); viewModel.onUnlockedByBiometric() }
                    }, onError = { })
                }
            }
        }
        val onPinSubmit = remember<(String) -> Unit>(viewModel, context) {
            { pin ->
                pinErrorState.value = null
                // Wording depends on whether quick unlock is still enabled after this attempt;
                // clearError removes the view model's message so the local one can show.
                viewModel.unlockWithPin(context, pin) { ok ->
                    if (!ok) {
                        if (!QuickUnlock.isEnabled(context)) { pinErrorState.value = LocaleHelper.tSync("login_wrong_password"); viewModel.clearError() }
                        else { pinErrorState.value = if (QuickUnlock.getRemainingAttempts(context) > 0) LocaleHelper.tSync("dialog_wrong_pin") else LocaleHelper.tSync("dialog_wrong_pin"); viewModel.clearError() }
                    }
                }
            }
        }
        val onNoop = remember<() -> Unit> { {} }
        LoginScreen(loading, firstRun, biometricAvailable, quickUnlockEnabled, error, onPasswordSubmit, onBiometric, onPinSubmit, onNoop)
        // Keyed on isUnlocked, so a stale PIN error is cleared when the vault opens.
        LaunchedEffect(uiState.value.isUnlocked) { if (uiState.value.isUnlocked) pinErrorState.value = null }
        // LaunchedEffect(Unit) below runs once for as long as compositions keep passing these
        // checks.
        if (!uiState.value.isUnlocked || autoFillHandled.value || autoFillLogin == null || autoFillPassword == null) return
        // The add screen sets the flag when it takes the values, so later compositions stop at the check above.
        LaunchedEffect(Unit) { navController.navigate(Routes.ADD) }
    }
}
