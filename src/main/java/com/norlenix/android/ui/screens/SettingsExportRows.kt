/*
 * Draws the export and import rows of the settings screen, using state holders that the caller
 * owns. The two export rows differ only in the format they write into exportType. Each one writes
 * the format, clears the password and any error, and then raises showExportDialog, so the dialog
 * opens with a known format and empty input. The import row does no state work and just calls
 * onImport.
 */
package com.norlenix.android.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FileDownload
import androidx.compose.material.icons.filled.FileUpload
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.norlenix.android.ui.theme.arkAcid
import com.norlenix.android.util.LocaleHelper

/**
 * Each MutableState passed in is shared with the caller, so writes made in the click handlers
 * below are what the caller sees when it decides how to show the export dialog.
 */
internal class SettingsExportRows(
    private val onImport: () -> Unit,
    private val exportType: MutableState<String?>,
    private val exportPassword: MutableState<String>,
    private val exportError: MutableState<String?>,
    private val showExportDialog: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        SettingsRow(
            icon = Icons.Filled.FileUpload,
            tint = arkAcid,
            title = LocaleHelper.t("settings_export_json"),
            desc = LocaleHelper.t("settings_export_json_desc"),
            onClick = {
                exportType.value = "json"
                exportPassword.value = ""
                exportError.value = null
                showExportDialog.value = true
            },
        )
        Divider()
        SettingsRow(
            icon = Icons.Filled.FileUpload,
            tint = arkAcid,
            title = LocaleHelper.t("settings_export_csv"),
            desc = LocaleHelper.t("settings_export_csv_desc"),
            onClick = {
                exportType.value = "csv"
                exportPassword.value = ""
                exportError.value = null
                showExportDialog.value = true
            },
        )
        Divider()
        SettingsRow(
            icon = Icons.Filled.FileDownload,
            tint = arkAcid,
            title = LocaleHelper.t("settings_import"),
            desc = LocaleHelper.t("settings_import_desc"),
            onClick = onImport,
        )
    }
}
