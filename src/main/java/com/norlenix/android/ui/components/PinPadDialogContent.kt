/*
 * Renders the body of the PIN dialog card as a private class: the constructor captures the
 * dialog's inputs, and the ColumnScope invoke operator emits the UI. The caller owns the pin
 * MutableState. The digit and delete callbacks write to it, and this block reads its length to
 * drive the keypad. While isProcessing is true, digit entry is ignored and both the keypad and the
 * cancel button get enabled = false.
 */
package com.norlenix.android.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.norlenix.android.ui.theme.textDim
import com.norlenix.android.ui.theme.textPrimary

/**
 * Conteúdo do cartão do diálogo de PIN: título, subtítulo opcional, teclado e botão de cancelar.
 */
private class PinPadDialogContent(
    private val title: String,
    private val subtitle: String?,
    private val isProcessing: Boolean,
    private val errorMessage: String?,
    private val onDismiss: () -> Unit,
    private val pin: MutableState<String>,
) {
    @Composable
    operator fun ColumnScope.invoke() {
        Column(
            modifier =
                Modifier
                    .padding(horizontal = 20.dp, vertical = 24.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                text = title,
                style = MaterialTheme.typography.titleLarge,
                color = textPrimary,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
            )
            // The spacer sits inside the null check, so no gap is left when there is no subtitle.
            if (subtitle != null) {
                Spacer(modifier = Modifier.height(6.dp))
                Text(
                    text = subtitle,
                    style = MaterialTheme.typography.bodySmall,
                    color = textDim,
                    textAlign = TextAlign.Center,
                )
            }

            // Reading pin.value during composition makes this block recompose on every edit, and
            // only the length is handed to the keypad. For example, "12" passes 2. Digits append
            // as text, so "123" plus a tap on 4 becomes "1234", and any further taps are dropped
            // by the length check.
            val currentPinLength = pin.value.length

            // PIN de 4 dígitos; entradas ignoradas enquanto processa
            val onDigit =
                remember(isProcessing) {
                    { digit: Int ->
                        if (pin.value.length < 4 && !isProcessing) pin.value += digit
                    }
                }
            // onDigit is keyed on isProcessing so that its check sees the current flag. This
            // lambda has no key because it only reads pin when it is called. Deleting from an
            // empty PIN leaves it unchanged.
            val onDelete =
                remember {
                    { if (pin.value.isNotEmpty()) pin.value = pin.value.dropLast(1) }
                }

            // isError is derived from errorMessage alone, so any non-null message, including an
            // empty one, marks the keypad as in error.
            PinKeypad(
                pinLength = currentPinLength,
                onDigitClick = onDigit,
                onDelete = onDelete,
                isError = errorMessage != null,
                errorMessage = errorMessage,
                enabled = !isProcessing,
            )

            Spacer(modifier = Modifier.height(8.dp))
            // Cancel is disabled while processing, so onDismiss cannot fire during a pending
            // check.
            TextButton(onClick = onDismiss, enabled = !isProcessing) {
                Text(
                    stringResource(com.norlenix.android.R.string.common_cancel),
                    color = textDim,
                )
            }
        }
    }
}
