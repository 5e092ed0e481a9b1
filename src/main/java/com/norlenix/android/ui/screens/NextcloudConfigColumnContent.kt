/*
 * Renders the Nextcloud credential form as a composable that reads and writes state holders owned
 * by the caller, so the owning screen sees every edit. Typing updates the three text states. The
 * save button stores them through NextcloudSync.saveConfig, marks the config as saved and sets a
 * status message. While saved is true, a delete button clears the stored config and empties the
 * fields. A status line shows the current syncStatus text.
 */
package com.norlenix.android.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CloudQueue
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.norlenix.android.ui.theme.arkAcid
import com.norlenix.android.ui.theme.arkInk
import com.norlenix.android.ui.theme.red
import com.norlenix.android.util.LocaleHelper
import com.norlenix.android.util.LocaleHelper.t
import com.norlenix.android.util.NextcloudSync

/** Card content of the Nextcloud settings screen: credential fields, save/delete buttons and status line. */
@Suppress("FunctionName")
@Composable
internal fun NextcloudConfigColumnContent(
    serverUrlState: MutableState<String>,
    usernameState: MutableState<String>,
    passwordState: MutableState<String>,
    context: Context,
    savedState: MutableState<Boolean>,
    syncStatusState: MutableState<String>,
) {
    // Delegating with `by` makes each assignment below write straight into the caller's
    // MutableState, so the parent and this composable recompose from the same value rather than
    // from private copies.
    var serverUrl by serverUrlState
    var username by usernameState
    var password by passwordState
    var saved by savedState
    var syncStatus by syncStatusState

    Column(
        modifier              = Modifier.padding(16.dp),
        verticalArrangement   = Arrangement.spacedBy(12.dp),
        horizontalAlignment   = Alignment.Start
    ) {
        OutlinedTextField(
            value            = serverUrl,
            onValueChange    = { serverUrl = it },
            label            = { Text(t("nextcloud_url")) },
            placeholder      = { Text(t("nextcloud_url_placeholder")) },
            modifier         = Modifier.fillMaxWidth(),
            singleLine       = true,
            leadingIcon      = { Icon(Icons.Default.CloudQueue, null, tint = arkAcid, modifier = Modifier.size(18.dp)) },
            shape            = RoundedCornerShape(14.dp),
            colors           = fieldColors()
        )
        OutlinedTextField(
            value            = username,
            onValueChange    = { username = it },
            label            = { Text(t("nextcloud_username")) },
            modifier         = Modifier.fillMaxWidth(),
            singleLine       = true,
            leadingIcon      = { Icon(Icons.Default.Person, null, tint = arkAcid, modifier = Modifier.size(18.dp)) },
            shape            = RoundedCornerShape(14.dp),
            colors           = fieldColors()
        )
        // PasswordVisualTransformation only masks what is drawn; the password state still holds
        // the plain text, and that text is what saveConfig receives.
        OutlinedTextField(
            value            = password,
            onValueChange    = { password = it },
            label            = { Text(t("nextcloud_password")) },
            modifier         = Modifier.fillMaxWidth(),
            visualTransformation = PasswordVisualTransformation(),
            singleLine       = true,
            leadingIcon      = { Icon(Icons.Default.Lock, null, tint = arkAcid, modifier = Modifier.size(18.dp)) },
            shape            = RoundedCornerShape(14.dp),
            colors           = fieldColors()
        )

        // The save button takes weight 1f, so it fills whatever width the delete button leaves,
        // and spans the full row when that button is absent.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            Button(
                onClick  = {
                    if (serverUrl.isNotBlank() && username.isNotBlank() && password.isNotBlank()) {
                        // Reached only when all three fields hold some non-whitespace text. A URL
                        // of only spaces makes the tap do nothing, and no status message appears.
                        // Values are passed exactly as typed, without trimming.
                        NextcloudSync.saveConfig(context, serverUrl, username, password)
                        saved      = true
                        syncStatus = LocaleHelper.tSync("nextcloud_saved")
                    }
                },
                modifier = Modifier.weight(1f),
                colors   = ButtonDefaults.buttonColors(containerColor = arkAcid, contentColor = arkInk)
            ) { Text(t("nextcloud_save_btn")) }

            // The delete button depends only on saved, so the caller's initial value decides
            // whether it appears before any save is made here.
            if (saved) {
                // The stored config is cleared first, then every field is emptied so the form
                // matches storage. Setting saved to false removes this button on the next
                // recomposition.
                OutlinedButton(
                    onClick  = {
                        NextcloudSync.clearConfig(context)
                        saved = false; serverUrl = ""; username = ""; password = ""
                        syncStatus = LocaleHelper.tSync("nextcloud_deleted")
                    },
                    colors = ButtonDefaults.outlinedButtonColors(contentColor = red)
                ) { Text(t("nextcloud_delete_btn")) }
            }
        }

        // The status line is hidden while syncStatus is empty. Otherwise it shows the last message
        // set by either button or by the caller.
        if (syncStatus.isNotEmpty()) {
            Text(syncStatus, style = MaterialTheme.typography.bodySmall, color = arkAcid)
        }
    }
}
