/*
 * Builds the settings screen as a scrolling column of cards and owns every dialog those cards
 * open. Local remembered state holds the open/closed flags, the drafts typed or picked in dialogs
 * and the PIN-pad step. The caller's values come in as parameters, and changes go back out only
 * through the callback parameters, called from rows or dialog confirmations. The security and
 * export rows come from SettingsSecurityRows and SettingsExportRows, which receive the same state
 * holders that the dialogs at the end of this function read.
 */
package com.norlenix.android.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.CloudDownload
import androidx.compose.material.icons.filled.CloudQueue
import androidx.compose.material.icons.filled.CloudUpload
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Key
import androidx.compose.material.icons.filled.Language
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.norlenix.android.ui.components.FlagImage
import com.norlenix.android.ui.components.PinPadDialog
import com.norlenix.android.ui.theme.ArkAcid
import com.norlenix.android.ui.theme.ArkInk
import com.norlenix.android.ui.theme.BgDeep
import com.norlenix.android.ui.theme.BgMain
import com.norlenix.android.ui.theme.NcBlue
import com.norlenix.android.ui.theme.Outline
import com.norlenix.android.ui.theme.Red
import com.norlenix.android.ui.theme.SurfaceCard
import com.norlenix.android.ui.theme.TextDim
import com.norlenix.android.ui.theme.TextPrimary
import com.norlenix.android.util.LocaleHelper
import com.norlenix.android.util.QuickUnlock
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Settings: security, export/import, Nextcloud sync, language and about, each group in a card.
 * Every dialog the rows open is owned here; the stored settings change only through the callbacks.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsScreen(
    onBack: () -> Unit,
    onChangeMasterPassword: (String, String, (Boolean) -> Unit) -> Unit,
    onOpenAbout: () -> Unit,
    onExportJson: (String) -> Unit,
    onExportCsv: (String) -> Unit,
    onImport: () -> Unit,
    onOpenNextcloud: () -> Unit,
    onSyncPush: () -> Unit,
    onSyncPull: () -> Unit,
    quickUnlockEnabled: Boolean,
    onQuickUnlockChange: (Boolean, String) -> Unit,
    autoLockMinutes: Long,
    onAutoLockChange: (Long) -> Unit,
    clipboardSeconds: Int,
    biometricEnabled: Boolean,
    onBiometricChange: (Boolean) -> Unit,
    alwaysUnlockedAutofill: Boolean,
    onAlwaysUnlockedAutofillChange: (Boolean) -> Unit,
    onClipboardSecondsChange: (Int) -> Unit,
    currentLang: String,
    onLanguageChange: (String) -> Unit,
) {
    // The context is handed to QuickUnlock in the step-0 PIN check.
    val context = LocalContext.current
    // This scope ties the PIN-check coroutine to the screen, so that coroutine is cancelled if the
    // screen leaves composition.
    val scope = rememberCoroutineScope()
    // autoLockMinutes is a plain value that the caller does not re-read, so the row shows this copy.
    val autoLockShown = remember { mutableLongStateOf(autoLockMinutes) }
    val showUnlockDialog = remember { mutableStateOf(false) }
    val showDisablePinDialog = remember { mutableStateOf(false) }
    // changePinStep, changePinError and newPin are shared by the set-up and change flows, and
    // closePinDialog resets all three together.
    val changePinStep = remember { mutableIntStateOf(0) }
    val changePinError = remember { mutableStateOf<String?>(null) }
    val showChangePinDialog = remember { mutableStateOf(false) }
    val newPin = remember { mutableStateOf("") }
    // checkingPin is true only while the step-0 check runs, and it drives the pad's processing
    // indicator.
    var checkingPin by remember { mutableStateOf(false) }
    // autoLockTemp and clipboardTemp are drafts that the choice dialogs edit and that only OK
    // hands to the callbacks. Both are seeded once from the parameters.
    val autoLockTemp = remember { mutableLongStateOf(autoLockMinutes) }
    val showAutoLockDialog = remember { mutableStateOf(false) }
    val clipboardTemp = remember { mutableIntStateOf(clipboardSeconds) }
    val showClipboardDialog = remember { mutableStateOf(false) }
    // exportType picks the format at confirm time: "csv" exports CSV, and any other value, null
    // included, exports JSON.
    val exportType = remember { mutableStateOf<String?>(null) }
    val exportPassword = remember { mutableStateOf("") }
    val exportError = remember { mutableStateOf<String?>(null) }
    val showExportDialog = remember { mutableStateOf(false) }
    val showMasterDialog = remember { mutableStateOf(false) }
    val oldPassword = remember { mutableStateOf("") }
    val newPassword = remember { mutableStateOf("") }

    // The column scrolls inside the scaffold padding and adds 20 dp more inside the scroll, so the
    // cards stay clear of the top bar and the edges.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(LocaleHelper.t("settings_title"), color = TextPrimary) },
                navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, LocaleHelper.t("generic_back"), tint = TextDim) } },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = BgDeep)
            )
        },
        containerColor = BgMain
    ) { padding ->
        Column(
            modifier = Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            SettingsCard {
                SettingsRow(Icons.Filled.Key, ArkAcid, LocaleHelper.t("settings_change_master"), LocaleHelper.t("settings_change_master_desc")) {
                    // Both password drafts are emptied before the dialog opens, so text left from
                    // a failed or cancelled attempt is not shown again.
                    oldPassword.value = ""; newPassword.value = ""; showMasterDialog.value = true
                }
                Divider()
                // SettingsSecurityRows returns a composable that is invoked at once with (). It
                // receives the shown values and the state holders that the dialogs below read.
                SettingsSecurityRows(
                    alwaysUnlockedAutofill, onAlwaysUnlockedAutofillChange, biometricEnabled, onBiometricChange,
                    quickUnlockEnabled, autoLockShown.longValue, clipboardSeconds, showUnlockDialog, showDisablePinDialog,
                    changePinStep, changePinError, showChangePinDialog, autoLockTemp, showAutoLockDialog, clipboardTemp,
                    showClipboardDialog,
                )()
            }
            // The export rows get the draft password, format, error and dialog flag that the
            // export dialog below reads.
            SettingsCard { SettingsExportRows(onImport, exportType, exportPassword, exportError, showExportDialog)() }
            SettingsCard {
                // The three cloud rows only pass their callbacks through; this screen does no sync
                // work itself.
                SettingsRow(Icons.Filled.CloudQueue, NcBlue, LocaleHelper.t("settings_nextcloud"), LocaleHelper.t("settings_nextcloud_desc"), onOpenNextcloud)
                Divider()
                SettingsRow(Icons.Filled.CloudUpload, NcBlue, LocaleHelper.t("settings_push"), LocaleHelper.t("settings_push_desc"), onSyncPush)
                Divider()
                SettingsRow(Icons.Filled.CloudDownload, NcBlue, LocaleHelper.t("settings_pull"), LocaleHelper.t("settings_pull_desc"), onSyncPull)
            }
            // The language card has a heading row with no click and a chip row beneath it.
            SettingsCard {
                Row(modifier = Modifier.padding(start = 16.dp, top = 14.dp, end = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Filled.Language, null, tint = ArkAcid, modifier = Modifier.size(22.dp))
                    Spacer(Modifier.width(16.dp))
                    Text(LocaleHelper.t("settings_language"), color = TextPrimary, style = MaterialTheme.typography.bodyLarge)
                }
                // The 54 dp start padding lines the chips up under the heading text: the card's 16
                // dp padding, plus the 22 dp icon, plus its 16 dp spacer.
                Row(modifier = Modifier.padding(start = 54.dp, end = 16.dp, bottom = 6.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Each language shows with its flag: Polish with Poland's, English with Britain's.
                    listOf(Triple("pl", "pl", "lang_pl"), Triple("en", "gb", "lang_en")).forEach { (lang, flag, key) ->
                        FilterChip(
                            selected = currentLang == lang,
                            onClick = { onLanguageChange(lang) },
                            label = { Text(LocaleHelper.t(key)) },
                            leadingIcon = { FlagImage(flag, Modifier.size(21.dp, 15.dp)) },
                            colors = FilterChipDefaults.filterChipColors(selectedContainerColor = ArkAcid.copy(alpha = 0.2f), selectedLabelColor = ArkAcid)
                        )
                    }
                }
            }
            SettingsCard { SettingsRow(Icons.Filled.Info, TextDim, LocaleHelper.t("settings_about"), LocaleHelper.t("settings_about_desc"), onOpenAbout) }
        }
    }

    if (showMasterDialog.value) {
        // Confirm passes both drafts to onChangeMasterPassword and closes only when its result is
        // true. On false, the dialog stays open with the typed text kept.
        SettingsDialog(
            LocaleHelper.t("settings_change_master"),
            onConfirm = { onChangeMasterPassword(oldPassword.value, newPassword.value) { ok -> if (ok) showMasterDialog.value = false } },
            onDismiss = { showMasterDialog.value = false },
            confirmText = LocaleHelper.t("settings_save"),
        ) {
            // The old and new passwords are both masked fields, stacked 12 dp apart.
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                PasswordField(oldPassword.value, LocaleHelper.t("settings_old_password")) { oldPassword.value = it }
                PasswordField(newPassword.value, LocaleHelper.t("settings_new_password")) { newPassword.value = it }
            }
        }
    }

    if (showExportDialog.value) {
        // Confirm closes the dialog right after calling the chosen export callback, without
        // waiting for any result.
        SettingsDialog(
            LocaleHelper.t("settings_export_password"),
            onConfirm = {
                if (exportType.value == "csv") onExportCsv(exportPassword.value) else onExportJson(exportPassword.value)
                showExportDialog.value = false
            },
            onDismiss = { showExportDialog.value = false },
        ) {
            Column {
                // The error line appears only when exportError holds text.
                PasswordField(exportPassword.value, LocaleHelper.t("settings_export_password")) { exportPassword.value = it }
                exportError.value?.let { Text(it, color = Red, style = MaterialTheme.typography.bodySmall) }
            }
        }
    }

    // Confirming turns quick unlock off through onQuickUnlockChange with an empty PIN, then closes
    // the dialog.
    if (showDisablePinDialog.value) {
        SettingsDialog(
            LocaleHelper.t("settings_disable_pin_title"),
            onConfirm = { onQuickUnlockChange(false, ""); showDisablePinDialog.value = false },
            onDismiss = { showDisablePinDialog.value = false },
        ) { Text(LocaleHelper.t("settings_disable_pin_confirm"), color = TextPrimary) }
    }

    // One PIN pad serves both flows. Set-up starts at the new-PIN step (1); a change starts by
    // checking the current PIN (step 0). Step 2 asks for the new PIN again; a mismatch goes back
    // to step 1.
    if (showUnlockDialog.value || showChangePinDialog.value) {
        // Set-up forces at least step 1, so it never asks for a current PIN. With changePinStep at
        // 0 it shows step 1, and once a new PIN is taken the stored 2 passes through unchanged.
        val step = if (showUnlockDialog.value) maxOf(changePinStep.intValue, 1) else changePinStep.intValue
        // closePinDialog closes both flows and resets the step, error and new PIN, so the next
        // opening starts fresh. It runs on dismiss and after a confirmed PIN.
        val closePinDialog = {
            showUnlockDialog.value = false; showChangePinDialog.value = false
            changePinStep.intValue = 0; changePinError.value = null; newPin.value = ""
        }
        PinPadDialog(
            title = LocaleHelper.t(when (step) { 0 -> "settings_pin_current"; 1 -> "settings_pin_new"; else -> "settings_pin_confirm" }),
            errorMessage = changePinError.value,
            isProcessing = checkingPin,
            onPinEntered = { pin ->
                when (step) {
                    // The current PIN is checked off the main thread on Dispatchers.Default. Only
                    // a non-null decrypt result counts as correct; a wrong PIN keeps step 0 and
                    // shows an error.
                    0 -> scope.launch {
                        checkingPin = true
                        val ok = withContext(Dispatchers.Default) { QuickUnlock.verifyAndDecrypt(context, pin) != null }
                        checkingPin = false
                        if (ok) { changePinError.value = null; changePinStep.intValue = 1 }
                        else changePinError.value = LocaleHelper.tSync("dialog_wrong_pin")
                    }
                    // The first new PIN is held in newPin until the confirmation step compares
                    // against it. For example, 1234 then 1234 calls onQuickUnlockChange(true,
                    // "1234") and closes; 1234 then 1243 shows the mismatch error and returns to
                    // step 1.
                    1 -> { newPin.value = pin; changePinError.value = null; changePinStep.intValue = 2 }
                    else -> if (pin == newPin.value) { onQuickUnlockChange(true, pin); closePinDialog() }
                            else { changePinError.value = LocaleHelper.tSync("settings_pin_mismatch"); changePinStep.intValue = 1 }
                }
            },
            onDismiss = closePinDialog,
        )
    }

    // The title is formatted with the draft, so it follows each radio pick before OK. Confirm
    // sends the draft to onAutoLockChange and copies it into autoLockShown, which the row
    // displays.
    if (showAutoLockDialog.value) {
        ChoiceDialog(
            LocaleHelper.t("settings_autolock", "min" to autoLockTemp.longValue),
            listOf(0L, 1L, 5L, 15L, 30L, 60L), autoLockTemp.longValue, LocaleHelper.t("settings_minutes"),
            onSelect = { autoLockTemp.longValue = it },
            onConfirm = {
                onAutoLockChange(autoLockTemp.longValue)
                autoLockShown.longValue = autoLockTemp.longValue
                showAutoLockDialog.value = false
            },
            onDismiss = { showAutoLockDialog.value = false },
        )
    }

    // Confirm passes the draft seconds to onClipboardSecondsChange. The row shows the
    // clipboardSeconds parameter, so it changes only when the caller recomposes with a new value.
    if (showClipboardDialog.value) {
        ChoiceDialog(
            LocaleHelper.t("settings_clipboard", "sec" to clipboardTemp.intValue),
            listOf(10, 30, 60, 120), clipboardTemp.intValue, LocaleHelper.t("settings_seconds"),
            onSelect = { clipboardTemp.intValue = it },
            onConfirm = { onClipboardSecondsChange(clipboardTemp.intValue); showClipboardDialog.value = false },
            onDismiss = { showClipboardDialog.value = false },
        )
    }
}

/** A tappable settings line: icon, title and description. */
@Composable
internal fun SettingsRow(icon: ImageVector, tint: Color, title: String, desc: String, onClick: () -> Unit) {
    // An empty trailing slot leaves the row with icon and text only, and the click covers the
    // whole line.
    SettingsLine(icon, tint, title, desc, Modifier.clickable(onClick = onClick)) {}
}

/** A settings line with a switch; tapping anywhere on it toggles. */
@Composable
internal fun SettingsSwitch(icon: ImageVector, tint: Color, title: String, desc: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    // The switch gets a null onCheckedChange, so the row's toggleable handles every tap and passes
    // !checked; the value shown always comes from the caller.
    SettingsLine(icon, tint, title, desc, Modifier.toggleable(value = checked, onValueChange = onChange)) {
        Switch(checked = checked, onCheckedChange = null, colors = SwitchDefaults.colors(checkedThumbColor = ArkInk, checkedTrackColor = ArkAcid))
    }
}

/** The line between rows of a settings card. */
@Composable
internal fun Divider() = HorizontalDivider(color = Outline.copy(alpha = 0.5f))

@Composable
private fun SettingsLine(icon: ImageVector, tint: Color, title: String, desc: String, modifier: Modifier, trailing: @Composable () -> Unit) {
    // The caller's modifier comes first, so its click or toggle area covers the padding as well as
    // the content.
    Row(modifier = modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 14.dp), verticalAlignment = Alignment.CenterVertically) {
        Icon(icon, null, tint = tint, modifier = Modifier.size(22.dp))
        Spacer(Modifier.width(16.dp))
        // Weight 1 lets the text take the width left between the icon and the trailing content.
        Column(modifier = Modifier.weight(1f)) {
            Text(title, color = TextPrimary, style = MaterialTheme.typography.bodyLarge)
            Text(desc, color = TextDim, style = MaterialTheme.typography.bodySmall)
        }
        trailing()
    }
}

@Composable
private fun SettingsCard(content: @Composable ColumnScope.() -> Unit) {
    // Each card is full width with a surface at 70% alpha, and it passes the column scope through
    // so rows stack inside it.
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(containerColor = SurfaceCard.copy(alpha = 0.7f)),
        elevation = CardDefaults.cardElevation(defaultElevation = 2.dp),
        content = content
    )
}

/**
 * confirmText defaults to the translated OK label when the caller leaves it out.
 */
@Composable
private fun SettingsDialog(
    title: String,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
    confirmText: String = LocaleHelper.t("common_ok"),
    content: @Composable () -> Unit,
) {
    // Tapping outside, pressing back and the cancel button all call onDismiss.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title, color = TextPrimary) },
        text = content,
        confirmButton = { TextButton(onClick = onConfirm) { Text(confirmText, color = ArkAcid) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text(LocaleHelper.t("settings_cancel"), color = TextDim) } },
        containerColor = SurfaceCard
    )
}

/** Radio list of values under a unit heading; onSelect only edits the draft until OK. */
@Composable
private fun <T> ChoiceDialog(title: String, options: List<T>, selected: T, unit: String, onSelect: (T) -> Unit, onConfirm: () -> Unit, onDismiss: () -> Unit) {
    // Either the row or its radio button calls onSelect with that option, and the selected option
    // is found by equality with selected.
    SettingsDialog(title, onConfirm, onDismiss) {
        Column {
            Text(unit, color = TextDim, style = MaterialTheme.typography.labelSmall)
            options.forEach { option ->
                Row(modifier = Modifier.fillMaxWidth().clickable { onSelect(option) }, verticalAlignment = Alignment.CenterVertically) {
                    RadioButton(selected = option == selected, onClick = { onSelect(option) }, colors = RadioButtonDefaults.colors(selectedColor = ArkAcid))
                    // Options print in their plain string form, so the unit appears only in the
                    // heading above the list.
                    Text("$option", color = TextPrimary)
                }
            }
        }
    }
}

@Composable
private fun PasswordField(value: String, label: String, onValueChange: (String) -> Unit) {
    // A single-line field that masks its text and asks for a password keyboard.
    OutlinedTextField(
        value = value, onValueChange = onValueChange, label = { Text(label) }, singleLine = true,
        visualTransformation = PasswordVisualTransformation(),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
        shape = RoundedCornerShape(14.dp), colors = fieldColors(), modifier = Modifier.fillMaxWidth()
    )
}
