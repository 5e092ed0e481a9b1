/*
 * Draws the security rows of the settings screen from values and state holders handed in by the
 * caller. The switches do not change any state in this class. The always-unlocked and biometric
 * switches pass the new value to their callbacks, and the PIN switch only raises a dialog flag.
 * Each clickable row first fills a temporary or step holder from the current value and then raises
 * its dialog flag, so the dialog opens on what the row is showing. The change-PIN row appears only
 * while quick unlock is on.
 */
package com.norlenix.android.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Fingerprint
import androidx.compose.material.icons.filled.LockOpen
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Timer
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import com.norlenix.android.ui.theme.arkAcid
import com.norlenix.android.ui.theme.textBright
import com.norlenix.android.util.LocaleHelper

/**
 * The plain Boolean, Long and Int parameters are fixed when the class is built, so the rows show
 * those values until a new instance is passed in. The Mutable*State parameters are holders that
 * the click handlers write into.
 */
internal class SettingsSecurityRows(
    private val alwaysUnlockedAutofill: Boolean,
    private val onAlwaysUnlockedAutofillChange: (Boolean) -> Unit,
    private val biometricEnabled: Boolean,
    private val onBiometricChange: (Boolean) -> Unit,
    private val quickUnlockEnabled: Boolean,
    private val autoLockMinutes: Long,
    private val clipboardSeconds: Int,
    private val showUnlockDialog: MutableState<Boolean>,
    private val showDisablePinDialog: MutableState<Boolean>,
    private val changePinStep: MutableIntState,
    private val changePinError: MutableState<String?>,
    private val showChangePinDialog: MutableState<Boolean>,
    private val autoLockTemp: MutableLongState,
    private val showAutoLockDialog: MutableState<Boolean>,
    private val clipboardTemp: MutableIntState,
    private val showClipboardDialog: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        SettingsSwitch(
            icon = Icons.Filled.LockOpen,
            tint = arkAcid,
            title = LocaleHelper.t("settings_always_unlocked_autofill"),
            desc = LocaleHelper.t("settings_always_unlocked_desc"),
            checked = alwaysUnlockedAutofill,
            onChange = { onAlwaysUnlockedAutofillChange(it) },
        )
        Divider()
        SettingsSwitch(
            icon = Icons.Filled.Fingerprint,
            tint = textBright,
            title = LocaleHelper.t("settings_biometric_lock"),
            desc = LocaleHelper.t("settings_biometric_desc"),
            checked = biometricEnabled,
            onChange = { enabled -> onBiometricChange(enabled) },
        )
        Divider()
        SettingsSwitch(
            icon = Icons.Filled.LockOpen,
            tint = arkAcid,
            title = LocaleHelper.t("settings_pin_unlock"),
            desc = LocaleHelper.t("settings_pin_desc"),
            checked = quickUnlockEnabled,
            onChange = { enabled -> if (enabled) showUnlockDialog.value = true else showDisablePinDialog.value = true },
        )
        // The change-PIN row only makes sense while a PIN exists. Its click handler sets
        // changePinStep to 0 and clears changePinError, so each opening starts at the first step
        // with no old error.
        if (quickUnlockEnabled) {
            Divider()
            SettingsRow(
                icon = Icons.Filled.Refresh,
                tint = arkAcid,
                title = LocaleHelper.t("settings_change_pin"),
                desc = LocaleHelper.t("settings_change_pin_desc"),
                onClick = {
                    changePinStep.intValue = 0
                    changePinError.value = null
                    showChangePinDialog.value = true
                },
            )
        }
        Divider()
        SettingsRow(
            icon = Icons.Filled.Timer,
            tint = arkAcid,
            title = LocaleHelper.t("settings_autolock", "min" to autoLockMinutes),
            desc = LocaleHelper.t("settings_autolock_desc"),
            onClick = {
                autoLockTemp.longValue = autoLockMinutes
                showAutoLockDialog.value = true
            },
        )
        Divider()
        SettingsRow(
            icon = Icons.Filled.ContentCopy,
            tint = arkAcid,
            title = LocaleHelper.t("settings_clipboard", "sec" to clipboardSeconds),
            desc = LocaleHelper.t("settings_clipboard_desc"),
            onClick = {
                clipboardTemp.intValue = clipboardSeconds
                showClipboardDialog.value = true
            },
        )
    }
}
