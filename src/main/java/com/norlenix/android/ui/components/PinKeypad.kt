/*
 * Draws a PIN entry screen in Compose and, in dialog form, collects a four-digit PIN. PinKeypad
 * keeps no state of its own: the caller passes the current length and receives digit and delete
 * callbacks, and the keypad draws four dots, an optional error line and a 3x4 button grid.
 * PinPadDialog keeps the entered digits as a remembered string and passes its length into
 * PinKeypad. A LaunchedEffect keyed on that string hands over the PIN and clears it once four
 * digits are in. KeypadRow and KeypadButton lay out and draw the digit buttons, and isProcessing
 * in the dialog blocks input, cancel and dismissal.
 */
package com.norlenix.android.ui.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Backspace
import androidx.compose.material.icons.filled.Fingerprint
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.norlenix.android.ui.theme.ArkAcid
import com.norlenix.android.ui.theme.Outline
import com.norlenix.android.ui.theme.Red
import com.norlenix.android.ui.theme.SurfaceCard
import com.norlenix.android.ui.theme.TextDim
import kotlinx.coroutines.delay

/**
 * Reusable PIN Keypad component for 4-digit PIN entry.
 * 
 * Features:
 * - Dot indicators (filled/empty)
 * - 3x4 numpad grid
 * - Delete button
 * - Optional biometric button
 * - Error state support
 * 
 * @param pinLength Current PIN length (0-4)
 * @param onDigitClick Callback when digit is pressed
 * @param onDelete Callback when delete is pressed
 * @param onFingerprintClick Optional callback for biometric auth
 * @param isError Whether to show error state (red indicators)
 * @param errorMessage Optional error message to display
 * @param enabled Whether keypad is interactive
 */
@Composable
fun PinKeypad(
    pinLength: Int,
    onDigitClick: (Int) -> Unit,
    onDelete: () -> Unit,
    onFingerprintClick: (() -> Unit)? = null,
    isError: Boolean = false,
    errorMessage: String? = null,
    enabled: Boolean = true,
    modifier: Modifier = Modifier
) {
    // Sets both the number of dots and the fill limit: a pinLength above 4 fills all four dots and
    // a negative one fills none. PinPadDialog repeats 4 in its own checks, so both places must
    // change together.
    val maxPinLength = 4
    
    Column(
        modifier = modifier.fillMaxWidth(),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // PIN Indicators
        Row(
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            verticalAlignment = Alignment.Top,
            modifier = Modifier.padding(vertical = 24.dp)
        ) {
            // A dot is filled when its index is below pinLength. With pinLength 2, dots 0 and 1
            // are filled and dots 2 and 3 are empty.
            repeat(maxPinLength) { index ->
                val isFilled = index < pinLength
                Box(
                    modifier = Modifier
                        .size(14.dp)
                        .clip(CircleShape)
                        .background(
                            when {
                                // Branch order matters. With an error, filled dots turn solid red
                                // and empty dots turn faded red. Without one, filled dots are
                                // ArkAcid and empty dots are faded outline.
                                isFilled && isError -> Red
                                isFilled -> ArkAcid
                                isError -> Red.copy(alpha = 0.3f)
                                else -> Outline.copy(alpha = 0.6f)
                            }
                        )
                )
            }
        }
        
        // Error message area (optional)
        AnimatedVisibility(
            visible = errorMessage != null,
            enter = fadeIn(),
            exit = fadeOut()
        ) {
            // The empty-string fallback keeps Text non-null while the exit fade runs after
            // errorMessage has already become null.
            Text(
                text = errorMessage ?: "",
                color = Red,
                style = MaterialTheme.typography.bodySmall,
                fontWeight = FontWeight.Medium,
                textAlign = TextAlign.Center,
                modifier = Modifier
                    .padding(horizontal = 24.dp, vertical = 4.dp)
                    .fillMaxWidth()
            )
        }
        
        Spacer(Modifier.height(16.dp))
        
        // Numpad Grid
        val buttonSize = 76.dp
        // The same spacing is used between buttons in a row and as the height of the spacers
        // between rows, so the grid gaps stay even.
        val buttonSpacing = 16.dp
        
        // Rows 1-3
        KeypadRow(
            buttons = listOf(
                KeypadButtonDef(digit = 1),
                KeypadButtonDef(digit = 2),
                KeypadButtonDef(digit = 3)
            ),
            buttonSize = buttonSize,
            spacing = buttonSpacing,
            onDigitClick = onDigitClick,
            enabled = enabled
        )
        
        Spacer(Modifier.height(buttonSpacing))
        
        KeypadRow(
            buttons = listOf(
                KeypadButtonDef(digit = 4),
                KeypadButtonDef(digit = 5),
                KeypadButtonDef(digit = 6)
            ),
            buttonSize = buttonSize,
            spacing = buttonSpacing,
            onDigitClick = onDigitClick,
            enabled = enabled
        )
        
        Spacer(Modifier.height(buttonSpacing))
        
        KeypadRow(
            buttons = listOf(
                KeypadButtonDef(digit = 7),
                KeypadButtonDef(digit = 8),
                KeypadButtonDef(digit = 9)
            ),
            buttonSize = buttonSize,
            spacing = buttonSpacing,
            onDigitClick = onDigitClick,
            enabled = enabled
        )
        
        Spacer(Modifier.height(buttonSpacing))
        
        // Last row: Biometric, 0, Delete
        Row(
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.Top,
            modifier = Modifier.fillMaxWidth()
        ) {
            // Biometric button (or empty space)
            Box(
                modifier = Modifier.size(buttonSize),
                contentAlignment = Alignment.Center
            ) {
                // With no callback, the Box still takes buttonSize, so the 0 key stays centred
                // under 8, the same way KeypadRow reserves blank slots.
                if (onFingerprintClick != null) {
                    IconButton(
                        onClick = onFingerprintClick,
                        enabled = enabled,
                        modifier = Modifier
                            .size(buttonSize)
                            .clip(CircleShape)
                            .background(SurfaceCard.copy(alpha = 0.5f))
                    ) {
                        Icon(
                            imageVector = Icons.Default.Fingerprint,
                            contentDescription = "Biometria",
                            modifier = Modifier.size(32.dp),
                            tint = ArkAcid
                        )
                    }
                }
            }
            
            // This gap and the one after the 0 key match KeypadRow's spacing, so the last row
            // lines up with the three digit rows above it.
            Spacer(Modifier.width(buttonSpacing))
            
            // 0 button
            KeypadButton(
                digit = 0,
                size = buttonSize,
                onClick = { onDigitClick(0) },
                enabled = enabled
            )
            
            Spacer(Modifier.width(buttonSpacing))
            
            // Delete button
            Box(
                modifier = Modifier.size(buttonSize),
                contentAlignment = Alignment.Center
            ) {
                // Delete is disabled while the PIN is empty, and the icon tint below checks the
                // same condition, so how the button looks matches whether it can be pressed.
                IconButton(
                    onClick = onDelete,
                    enabled = enabled && pinLength > 0,
                    modifier = Modifier
                        .size(buttonSize)
                        .clip(CircleShape)
                        .background(SurfaceCard.copy(alpha = 0.5f))
                ) {
                    Icon(
                        imageVector = Icons.AutoMirrored.Filled.Backspace,
                        contentDescription = "Usuń",
                        modifier = Modifier.size(28.dp),
                        tint = if (enabled && pinLength > 0) ArkAcid else TextDim.copy(alpha = 0.4f)
                    )
                }
            }
        }
    }
}

/**
 * PIN dialog wrapper around [PinKeypad] for quick usage.
 */
@Composable
fun PinPadDialog(
    title: String,
    subtitle: String? = null,
    errorMessage: String? = null,
    isProcessing: Boolean = false,
    onPinEntered: (String) -> Unit,
    onDismiss: () -> Unit
) {
    // Holds the typed digits as a string, for example "472". remember keeps it across
    // recompositions, but it starts over as "" when the dialog leaves composition.
    var pinState by remember { mutableStateOf("") }
    
    // Once 4 digits are entered, clear the PIN and hand it over
    LaunchedEffect(pinState) {
        // The effect restarts on every change to pinState. If a digit is deleted during the 50 ms
        // wait, this run is cancelled and no PIN is sent. During the wait, all four dots show as
        // filled.
        if (pinState.length == 4) {
            delay(50)
            // Reads the PIN before clearing, because after the assignment pinState reads back as
            // "".
            val currentPin = pinState
            // Clearing first means the keypad is empty when the caller reacts. The write restarts
            // the effect only at the next recomposition, so onPinEntered below still runs, and the
            // new run with "" does nothing.
            pinState = ""
            // Runs on the effect's coroutine, so the caller gets the PIN at most once for each
            // time four digits are reached.
            onPinEntered(currentPin)
        }
    }
    
    // Back presses and outside taps are ignored while isProcessing is true, so the dialog can't
    // close while a PIN is being checked.
    Dialog(
        onDismissRequest = { if (!isProcessing) onDismiss() }
    ) {
        Card(
            shape = RoundedCornerShape(28.dp),
            colors = CardDefaults.cardColors(containerColor = SurfaceCard)
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(24.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Title
                Text(
                    text = title,
                    style = MaterialTheme.typography.titleLarge,
                    fontWeight = FontWeight.Bold,
                    color = MaterialTheme.colorScheme.onSurface,
                    textAlign = TextAlign.Center
                )
                
                // The subtitle and the spacer above it are added only when a subtitle is given.
                subtitle?.let { sub ->
                    Spacer(Modifier.height(8.dp))
                    Text(
                        text = sub,
                        style = MaterialTheme.typography.bodyMedium,
                        color = TextDim,
                        textAlign = TextAlign.Center
                    )
                }
                
                Spacer(Modifier.height(24.dp))
                
                // Keypad
                PinKeypad(
                    pinLength = pinState.length,
                    onDigitClick = { digit ->
                        if (pinState.length < 4 && !isProcessing) {
                            // Adding an Int to a String appends its decimal digit, so "12" + 3
                            // becomes "123". The length guard also rejects a fifth tap made during
                            // the 50 ms hand-over wait.
                            pinState = pinState + digit
                        }
                    },
                    onDelete = {
                        if (pinState.isNotEmpty() && !isProcessing) {
                            // PinKeypad already disables delete at length 0, and this guard also
                            // refuses deletion while processing. dropLast(1) removes the newest
                            // digit, so "123" becomes "12".
                            pinState = pinState.dropLast(1)
                        }
                    },
                    isError = errorMessage != null,
                    errorMessage = errorMessage,
                    enabled = !isProcessing
                )
                
                // The Cancel button below calls onDismiss directly and is disabled while
                // isProcessing, in step with the dialog's dismiss guard.
                Spacer(Modifier.height(16.dp))
                
                // Cancel button
                TextButton(onClick = onDismiss, enabled = !isProcessing) {
                    Text("Anuluj", color = TextDim)
                }
            }
        }
    }
}

/**
 * Lays out one row of keypad buttons, centred, with a spacer only between buttons and not before
 * the first. A button definition whose digit is null draws an empty box of the same size, so the
 * columns stay aligned.
 */
@Composable
private fun KeypadRow(
    buttons: List<KeypadButtonDef>,
    buttonSize: Dp,
    spacing: Dp,
    onDigitClick: (Int) -> Unit,
    enabled: Boolean
) {
    Row(
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.Top,
        modifier = Modifier.fillMaxWidth()
    ) {
        buttons.forEachIndexed { index, btn ->
            if (index > 0) Spacer(Modifier.width(spacing))
            // Inside this branch, btn.digit is treated as a non-null Int, so the click lambda
            // passes that exact digit to onDigitClick.
            if (btn.digit != null) {
                KeypadButton(
                    digit = btn.digit,
                    size = buttonSize,
                    onClick = { onDigitClick(btn.digit) },
                    enabled = enabled
                )
            } else {
                Box(modifier = Modifier.size(buttonSize))
            }
        }
    }
}

/**
 * Draws one round digit key. Surface's onClick overload handles the taps and ignores them when
 * enabled is false. The background and digit colour dim when the key is disabled.
 */
@Composable
private fun KeypadButton(
    digit: Int,
    size: Dp,
    onClick: () -> Unit,
    enabled: Boolean
) {
    // A disabled key's background alpha drops from 0.8 to 0.3 and its digit switches to faded
    // TextDim, so disabled keys look visibly different.
    Surface(
        onClick = onClick,
        enabled = enabled,
        shape = CircleShape,
        color = if (enabled) SurfaceCard.copy(alpha = 0.8f) else SurfaceCard.copy(alpha = 0.3f),
        modifier = Modifier.size(size)
    ) {
        Box(contentAlignment = Alignment.Center) {
            Text(
                text = digit.toString(),
                style = MaterialTheme.typography.headlineLarge,
                fontWeight = FontWeight.Bold,
                color = if (enabled) ArkAcid else TextDim.copy(alpha = 0.3f),
                textAlign = TextAlign.Center
            )
        }
    }
}
