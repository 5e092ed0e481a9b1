/*
 * Holds three small pieces of the login form: the show/hide password button, the red error line
 * under the field and the unlock button's content. All their labels come from LocaleHelper.
 */
package com.norlenix.android.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.norlenix.android.ui.theme.arkInk
import com.norlenix.android.ui.theme.red
import com.norlenix.android.ui.theme.textDim
import com.norlenix.android.util.LocaleHelper

/** Eye button for a password field: Visibility while shown, VisibilityOff while masked. */
@Composable
fun PasswordVisibilityToggle(visible: Boolean, onToggle: () -> Unit) {
    IconButton(onClick = onToggle) {
        // The description names the action a tap performs, so a visible password is announced as
        // hide and a masked one as show.
        Icon(
            if (visible) Icons.Filled.Visibility else Icons.Filled.VisibilityOff,
            if (visible) LocaleHelper.t("login_hide_password") else LocaleHelper.t("login_show_password"),
            tint = textDim
        )
    }
}

/** Error line under the password field; null draws an empty line, as while it fades out. */
@Composable
fun ErrorMessage(error: String?) {
    // The text is centred across the full width, so a message of any length sits under the middle
    // of the field.
    Text(
        text = error ?: "",
        color = red,
        style = MaterialTheme.typography.bodySmall,
        textAlign = TextAlign.Center,
        modifier = Modifier.fillMaxWidth()
    )
}

/** Unlock button content: a spinner while loading, the label otherwise. */
@Composable
fun RowScope.ButtonLabel(isLoading: Boolean) {
    // The RowScope receiver means this can be called only inside a row, such as a button's
    // content. While loading, the 22 dp spinner replaces the label entirely.
    if (isLoading) {
        CircularProgressIndicator(modifier = Modifier.size(22.dp), color = arkInk, strokeWidth = 2.dp)
    } else {
        Text(LocaleHelper.t("login_unlock"), fontWeight = FontWeight.Bold)
    }
}
