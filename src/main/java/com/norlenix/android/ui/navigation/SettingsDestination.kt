/*
 * Connects the settings screen to navigation, the vault view model and the unlock and autofill key
 * stores. Four settings are read from storage into remembered Compose state, passed to
 * SettingsScreen, and changed only after the matching store call runs, so the screen shows what
 * was written. Turning on quick unlock, biometric unlock or always-unlocked autofill needs the
 * session's current data key. Without that key the request is dropped and the state stays
 * unchanged.
 */
package com.norlenix.android.ui.navigation

import android.content.Context
import androidx.biometric.BiometricPrompt
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.fragment.app.FragmentActivity
import androidx.navigation.NavHostController
import com.norlenix.android.crypto.AutofillKeyStore
import com.norlenix.android.crypto.BiometricHelper
import com.norlenix.android.crypto.BiometricKeyStore
import com.norlenix.android.crypto.VaultSession
import com.norlenix.android.ui.screens.SettingsScreen
import com.norlenix.android.ui.screens.VaultViewModel
import com.norlenix.android.util.NextcloudSync
import com.norlenix.android.util.QuickUnlock
import com.norlenix.android.util.SettingsPrefs

@Composable
internal fun SettingsDestination(
    navController: NavHostController,
    viewModel: VaultViewModel,
    context: Context,
    importLauncher: () -> Unit,
    currentLang: String,
) {
    // remember reads storage only on first composition; later changes made outside this
    // destination show only after it is composed afresh.
    var quickUnlockState by remember { mutableStateOf(QuickUnlock.isEnabled(context)) }
    var biometricState by remember { mutableStateOf(BiometricKeyStore.isEnabled(context)) }
    var clipboardSecondsState by remember { mutableIntStateOf(SettingsPrefs.getClipboardSeconds(context)) }
    var alwaysUnlockedState by remember { mutableStateOf(SettingsPrefs.isAlwaysUnlockedAutofill(context)) }

    // Arguments are positional, so their order must match SettingsScreen's parameters; inserting a
    // callback shifts every later one.
    SettingsScreen(
        { navController.popBackStack() },
        { oldPassword, newPassword, onResult ->
            viewModel.changeMasterPassword(context, oldPassword, newPassword, onResult)
        },
        { navController.navigate(Routes.ABOUT) },
        { pwd -> viewModel.exportToJson(context, pwd) },
        { pwd -> viewModel.exportToCsv(context, pwd) },
        importLauncher,
        { navController.navigate(Routes.NEXTCLOUD) },
        { viewModel.syncPush(context) },
        {
            // Any pull result other than OK leaves the vault unlocked.
            viewModel.syncPull(context) { result ->
                // Lock after a successful pull
                if (result == NextcloudSync.PullResult.OK) {
                    viewModel.lock()
                }
            }
        },
        quickUnlockState,
        { enabled, pin ->
            if (enabled && pin.isNotEmpty()) {
                // Runs only when enabling with a non-empty PIN; enabling with an empty PIN matches
                // neither branch, so nothing changes.
                val dataKey = VaultSession.currentDataKey()
                if (dataKey != null) {
                    QuickUnlock.enable(context, pin, dataKey)
                    quickUnlockState = true
                }
            } else if (!enabled) {
                QuickUnlock.disable(context)
                quickUnlockState = false
            }
        },
        VaultViewModel.autoLockMinutes,
        { viewModel.setAutoLockMinutes(it) },
        clipboardSecondsState,
        biometricState,
        { enabled ->
            if (enabled) {
                val dataKey = VaultSession.currentDataKey()
                if (dataKey != null) {
                    // This cipher goes into the prompt; finishEnable later uses the cipher handed
                    // back in onSuccess, not this one.
                    val cipher = BiometricKeyStore.encryptCipher()
                    // If the context is not a FragmentActivity, no prompt is shown and the toggle
                    // stays off.
                    val activity = context as? FragmentActivity
                    if (activity != null) {
                        BiometricHelper(context).authenticateForCrypto(
                            activity,
                            BiometricPrompt.CryptoObject(cipher),
                            onSuccess = { crypto ->
                                val c = crypto.cipher
                                if (c != null) {
                                    BiometricKeyStore.finishEnable(context, dataKey, c)
                                    // State flips only here, so a failed or cancelled prompt
                                    // (onError does nothing) leaves the toggle off.
                                    biometricState = true
                                }
                            },
                            onError = { },
                        )
                    }
                }
            } else {
                BiometricKeyStore.disable(context)
                biometricState = false
            }
        },
        alwaysUnlockedState,
        { enabled ->
            if (enabled) {
                val dataKey = VaultSession.currentDataKey()
                if (dataKey != null) {
                    // The key store is enabled before the preference is written, so the preference
                    // is never set to true without that call having run.
                    AutofillKeyStore.enable(context, dataKey)
                    SettingsPrefs.setAlwaysUnlockedAutofill(context, true)
                    alwaysUnlockedState = true
                }
            } else {
                // Disabling clears the key store and the preference whether or not a session is
                // open.
                AutofillKeyStore.disable(context)
                SettingsPrefs.setAlwaysUnlockedAutofill(context, false)
                alwaysUnlockedState = false
            }
        },
        { seconds ->
            SettingsPrefs.setClipboardSeconds(context, seconds)
            // The preference is written first, so the state shown matches what is stored.
            clipboardSecondsState = seconds
        },
        currentLang,
        { lang -> viewModel.setLanguage(lang) },
    )
}
