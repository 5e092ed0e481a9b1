/*
 * Draws the unlock screen and keeps its own input state, while the caller owns loading, first-run
 * status, biometric and quick-unlock availability, and the last error. The screen has two modes: a
 * PIN keypad and a master-password form. Only one of them is composed at a time, and switching
 * modes clears the other mode's input. Each unlock attempt goes back to the caller through a
 * callback, and the caller's `error` then flows back in. In PIN mode that error is copied into
 * local keypad state; in password mode it is shown directly under the field. A four-digit PIN is
 * submitted automatically after a short delay.
 */
package com.norlenix.android.ui.screens

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Fingerprint
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.LockOpen
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.norlenix.android.ui.components.PinKeypad
import com.norlenix.android.ui.theme.arkAcid
import com.norlenix.android.ui.theme.arkInk
import com.norlenix.android.ui.theme.bgDeep
import com.norlenix.android.ui.theme.bgMain
import com.norlenix.android.ui.theme.outline
import com.norlenix.android.ui.theme.surfaceCard
import com.norlenix.android.ui.theme.textBright
import com.norlenix.android.ui.theme.textDim
import com.norlenix.android.ui.theme.textPrimary
import com.norlenix.android.util.LocaleHelper
import kotlinx.coroutines.delay

/**
 * Stateless about the outcome of unlocking: it only reports what the user entered or chose, and
 * waits for the caller to change `isLoading` and `error`. `onStartDemo` is accepted but never
 * invoked in this body.
 */
@Composable
fun LoginScreen(
    isLoading: Boolean,
    isFirstRun: Boolean,
    biometricAvailable: Boolean,
    quickUnlockEnabled: Boolean = false,
    error: String?,
    onUnlockWithPassword: (String) -> Unit,
    onUnlockWithBiometric: () -> Unit,
    onUnlockWithPin: (String) -> Unit = {},
    onStartDemo: () -> Unit
) {
    // Local input state lives in `remember`, so it survives recomposition but resets when the
    // screen leaves composition.
    var masterPassword   by remember { mutableStateOf("") }
    var passwordVisible  by remember { mutableStateOf(false) }
    // The parameter seeds this only on first composition, because `remember` has no key. A later
    // change of `quickUnlockEnabled` from false to true does not enter PIN mode by itself. The
    // effect below handles the reverse change.
    var usePinMode       by remember { mutableStateOf(quickUnlockEnabled) }
    var pin              by remember { mutableStateOf("") }
    // `pinError` carries the message, while `isPinError` separately drives the keypad's error
    // styling. Every reset path in this function clears both together.
    var pinError         by remember { mutableStateOf<String?>(null) }
    var isPinError       by remember { mutableStateOf(false) }

    // Keyed on `quickUnlockEnabled`, so it runs on first composition and whenever the flag flips.
    // If quick unlock is turned off while the keypad is showing, this drops back to the password
    // form and discards the partial PIN and any error.
    LaunchedEffect(quickUnlockEnabled) {
        if (!quickUnlockEnabled && usePinMode) {
            usePinMode = false
            pin        = ""
            pinError   = null
            isPinError = false
        }
    }

    // Runs each time `error` changes to a different value, including null. Only a non-null error
    // in PIN mode is copied into the keypad state. The PIN is also cleared, so the user starts the
    // next attempt from an empty keypad. In password mode the error is read directly further down.
    LaunchedEffect(error) {
        if (error != null && usePinMode) {
            pinError   = error
            isPinError = true
            pin        = ""
        }
    }

    // Fires the unlock once the fourth digit arrives. For example, "123" plus a 7 gives "1237",
    // and after 50 ms `onUnlockWithPin("1237")` is called. Because the effect is keyed on `pin`, a
    // delete or reset within those 50 ms cancels the pending call.
    LaunchedEffect(pin) {
        if (pin.length == 4) {
            delay(50)
            onUnlockWithPin(pin)
        }
    }

    // Digits past the fourth are ignored, so `pin` never exceeds four characters. Typing a digit
    // clears any previous PIN error.
    fun onPinDigit(digit: Int) {
        if (pin.length < 4) { pinError = null; isPinError = false; pin += digit.toString() }
    }

    // Deleting on an empty PIN does nothing, and its error stays. Otherwise one character is
    // removed and the error is cleared.
    fun onPinDelete() {
        if (pin.isNotEmpty()) { pin = pin.dropLast(1); pinError = null; isPinError = false }
    }

    // The gradient runs from `bgDeep` at the top to `bgMain` at 800 px, and the remaining height
    // stays `bgMain`.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(bgDeep, bgMain), startY = 0f, endY = 800f)),
        contentAlignment = Alignment.TopStart
    ) {
        // Vertical scrolling keeps the card reachable on short screens or when the keyboard takes
        // up space.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 24.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Spacer(Modifier.height(60.dp))

            // ── Logo ───────────────────────────────────────────────
            Surface(
                modifier = Modifier.size(88.dp),
                shape    = RoundedCornerShape(28.dp),
                color    = arkAcid.copy(alpha = 0.10f),
                shadowElevation = 16.dp
            ) {
                // The logo icon is a padlock in PIN mode and a fingerprint otherwise, and it is
                // decorative, with no content description.
                Box(contentAlignment = Alignment.Center) {
                    Icon(
                        imageVector        = if (usePinMode) Icons.Filled.LockOpen else Icons.Filled.Fingerprint,
                        contentDescription = null,
                        modifier           = Modifier.size(52.dp),
                        tint               = arkAcid
                    )
                }
            }

            Spacer(Modifier.height(20.dp))

            Text(
                text       = "norleNix",
                style      = MaterialTheme.typography.headlineLarge,
                color      = textBright,
                fontWeight = FontWeight.Bold
            )
            // The subtitle under the app name follows the mode: the PIN title in PIN mode, the app
            // tagline otherwise.
            Text(
                text      = if (usePinMode) LocaleHelper.t("login_pin_title") else LocaleHelper.t("app_tagline"),
                style     = MaterialTheme.typography.bodyMedium,
                color     = textDim,
                textAlign = TextAlign.Center
            )

            Spacer(Modifier.height(36.dp))

            // ── Login card ─────────────────────────────────────────
            Card(
                modifier  = Modifier.fillMaxWidth(),
                shape     = RoundedCornerShape(24.dp),
                colors    = CardDefaults.cardColors(containerColor = surfaceCard.copy(alpha = 0.7f)),
                elevation = CardDefaults.cardElevation(defaultElevation = 8.dp)
            ) {
                Column(
                    modifier            = Modifier.padding(24.dp),
                    verticalArrangement = Arrangement.spacedBy(16.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // The card heading also switches with the mode, between the PIN prompt and the
                    // welcome text.
                    Text(
                        text       = if (usePinMode) LocaleHelper.t("login_enter_pin") else LocaleHelper.t("login_welcome"),
                        style      = MaterialTheme.typography.titleLarge,
                        color      = textPrimary,
                        fontWeight = FontWeight.Bold
                    )

                    // The keypad gets only the PIN length, not the digits themselves. Passing
                    // `null` for the fingerprint action when biometrics are unavailable is how the
                    // keypad is told there is no fingerprint shortcut. The whole keypad is
                    // disabled while loading.
                    if (usePinMode) {
                        PinKeypad(
                            pinLength          = pin.length,
                            onDigitClick       = ::onPinDigit,
                            onDelete           = ::onPinDelete,
                            onFingerprintClick = if (biometricAvailable) ({ onUnlockWithBiometric() }) else null,
                            isError            = isPinError,
                            errorMessage       = pinError,
                            enabled            = !isLoading
                        )
                        // This link leaves PIN mode and clears all PIN state, so the next switch
                        // back starts empty. It is disabled while an unlock is in progress.
                        Text(
                            text       = LocaleHelper.t("login_use_password"),
                            style      = MaterialTheme.typography.bodySmall,
                            color      = textDim,
                            fontWeight = FontWeight.Medium,
                            modifier   = Modifier
                                .clickable(enabled = !isLoading) {
                                    usePinMode = false; pin = ""; pinError = null; isPinError = false
                                }
                                .padding(8.dp)
                        )
                    }

                    // This is the complement of the branch above, so exactly one of the two input
                    // forms is composed.
                    if (!usePinMode) {
                        // The keyboard's Done action repeats the button's enable rule. It submits
                        // only when not loading and when the password has at least one
                        // non-whitespace character. The text is passed unchanged, without
                        // trimming.
                        OutlinedTextField(
                            value                = masterPassword,
                            onValueChange        = { masterPassword = it },
                            label                = { Text(LocaleHelper.t("login_master_password")) },
                            placeholder          = { Text("••••••••••••") },
                            leadingIcon          = { Icon(Icons.Filled.Lock, null, tint = arkAcid, modifier = Modifier.size(20.dp)) },
                            trailingIcon         = {
                                PasswordVisibilityToggle(
                                    visible = passwordVisible,
                                    onToggle = { passwordVisible = !passwordVisible }
                                )
                            },
                            visualTransformation = if (passwordVisible) VisualTransformation.None else PasswordVisualTransformation(),
                            keyboardOptions      = KeyboardOptions(keyboardType = KeyboardType.Password, imeAction = ImeAction.Done),
                            keyboardActions      = KeyboardActions(onDone = { if (!isLoading && masterPassword.isNotBlank()) onUnlockWithPassword(masterPassword) }),
                            singleLine           = true,
                            modifier             = Modifier.fillMaxWidth(),
                            shape                = RoundedCornerShape(14.dp),
                            colors               = OutlinedTextFieldDefaults.colors(
                                focusedBorderColor      = arkAcid,
                                unfocusedBorderColor    = outline,
                                focusedContainerColor   = surfaceCard.copy(alpha = 0.4f),
                                unfocusedContainerColor = surfaceCard.copy(alpha = 0.4f),
                                cursorColor             = arkAcid,
                                focusedLabelColor       = arkAcid
                            )
                        )

                        // The caller's error is shown here only in password mode; in PIN mode the
                        // keypad shows its copy instead. `ErrorMessage` is called inside the
                        // visibility block, so it receives `error` only while `error` is non-null.
                        AnimatedVisibility(visible = error != null) { ErrorMessage(error) }

                        // The click handler does not check anything itself; the `enabled`
                        // condition blocks blank input and repeated clicks during loading.
                        Button(
                            onClick  = { onUnlockWithPassword(masterPassword) },
                            enabled  = !isLoading && masterPassword.isNotBlank(),
                            modifier = Modifier.fillMaxWidth().height(52.dp),
                            shape    = RoundedCornerShape(14.dp),
                            colors   = ButtonDefaults.buttonColors(
                                containerColor         = arkAcid,
                                contentColor           = arkInk,
                                disabledContainerColor = arkAcid.copy(alpha = 0.3f),
                                disabledContentColor   = arkInk.copy(alpha = 0.5f)
                            ),
                            elevation = ButtonDefaults.buttonElevation(defaultElevation = 6.dp)
                        ) {
                            // The button content depends only on `isLoading`.
                            ButtonLabel(isLoading)
                        }

                        // The biometric alternative in password mode is shown only when the caller
                        // reports it available. It calls the same callback as the keypad's
                        // fingerprint key.
                        if (biometricAvailable) {
                            HorizontalDivider(color = outline.copy(alpha = 0.5f))
                            Text(LocaleHelper.t("login_or"), style = MaterialTheme.typography.bodySmall, color = textDim)
                            // Unlike the other controls, this button stays enabled during loading.
                            OutlinedButton(
                                onClick  = onUnlockWithBiometric,
                                modifier = Modifier.fillMaxWidth().height(52.dp),
                                shape    = RoundedCornerShape(14.dp),
                                border   = ButtonDefaults.outlinedButtonBorder(enabled = true).copy(brush = SolidColor(outline)),
                                colors   = ButtonDefaults.outlinedButtonColors(contentColor = arkAcid)
                            ) {
                                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                    Icon(Icons.Filled.Fingerprint, null, modifier = Modifier.size(20.dp))
                                    Text(LocaleHelper.t("login_use_biometric"))
                                }
                            }
                        }

                        // The link into PIN mode appears only while quick unlock is enabled.
                        // Switching wipes the typed master password as well as any PIN state.
                        if (quickUnlockEnabled) {
                            HorizontalDivider(color = outline.copy(alpha = 0.5f))
                            Text(
                                text       = LocaleHelper.t("login_use_pin"),
                                style      = MaterialTheme.typography.bodySmall,
                                color      = arkAcid,
                                fontWeight = FontWeight.SemiBold,
                                modifier   = Modifier
                                    .clickable(enabled = !isLoading) {
                                        usePinMode = true; masterPassword = ""; pin = ""; pinError = null; isPinError = false
                                    }
                                    .padding(8.dp)
                            )
                        }
                    }

                    // The first-run note is shown only on the password form, never alongside the
                    // keypad.
                    if (isFirstRun && !usePinMode) {
                        HorizontalDivider(color = outline.copy(alpha = 0.5f))
                        Text(LocaleHelper.t("login_first_run"), style = MaterialTheme.typography.bodySmall, color = textDim)
                    }
                }
            }

            Spacer(Modifier.height(24.dp))
            // This footer line is shown in both modes, below the card.
            Text(
                text      = LocaleHelper.t("passwords_local"),
                style     = MaterialTheme.typography.labelSmall,
                color     = textDim,
                textAlign = TextAlign.Center
            )
            Spacer(Modifier.height(32.dp))
        }
    }
}
