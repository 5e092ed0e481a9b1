package com.norlenix.android.ui.screens

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.text.font.FontFamily
import com.norlenix.android.ui.components.rememberTotpCode
import com.norlenix.android.ui.theme.arkAcid
import com.norlenix.android.ui.theme.red
import com.norlenix.android.util.LocaleHelper

/**
 * Supporting line of the TOTP field: the live code and its seconds left, or the invalid hint. The
 * secret counts as valid when a code can be made from it, and each change of that is reported.
 */
@Composable
fun TotpPreview(secret: String, onValidationResult: (Boolean) -> Unit) {
    val (code, remaining) = rememberTotpCode(secret)
    LaunchedEffect(code != null) { onValidationResult(code != null) }
    if (code != null) {
        Text("$code · $remaining s", color = arkAcid, fontFamily = FontFamily.Monospace, style = MaterialTheme.typography.labelSmall)
    } else {
        Text(LocaleHelper.t("totp_invalid"), color = red, style = MaterialTheme.typography.labelSmall)
    }
}
