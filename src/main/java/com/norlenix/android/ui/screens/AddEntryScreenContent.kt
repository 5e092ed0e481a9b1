/*
 * Renders the editable form for an entry: a name field shared by every type, then a block of
 * fields chosen by the current entryType, with a favicon avatar above it when an initial URL
 * yields a host. Every value lives in a MutableState passed in by the caller. Each field reads its
 * state and writes edits straight back, so the caller holds the data between recompositions and
 * across type switches. The favicon path runs from the initial URL to a host, then through a keyed
 * effect into a local bitmap state that swaps the avatar from a letter to the image. The TOTP and
 * card-number fields add inline checks that only mark the field as in error.
 */
package com.norlenix.android.ui.screens

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoFixHigh
import androidx.compose.material.icons.filled.CreditCard
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Key
import androidx.compose.material.icons.filled.Language
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material.icons.filled.Security
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import com.norlenix.android.R
import com.norlenix.android.crypto.TotpGenerator
import com.norlenix.android.model.EntryType
import com.norlenix.android.ui.theme.arkAcid
import com.norlenix.android.ui.theme.ncBlue
import com.norlenix.android.ui.theme.outline
import com.norlenix.android.ui.theme.red
import com.norlenix.android.ui.theme.surfaceCard
import com.norlenix.android.ui.theme.textDim
import com.norlenix.android.util.CardUtils
import com.norlenix.android.util.FaviconCache

/**
 * Takes one hoisted state per field instead of a model object, so the caller owns every value. The
 * fields of all four types keep their own states, so switching entryType only changes which fields
 * are shown and leaves text typed under another type intact. initialUrl is used only for the
 * favicon and is not copied into url here.
 */
@Composable
private fun ColumnScope.AddEntryContent(
    initialUrl: String?,
    name: MutableState<String>,
    entryType: MutableState<EntryType>,
    login: MutableState<String>,
    password: MutableState<String>,
    passwordVisible: MutableState<Boolean>,
    showGenerator: MutableState<Boolean>,
    url: MutableState<String>,
    totpSecret: MutableState<String>,
    totpValid: MutableState<Boolean>,
    cardNumber: MutableState<String>,
    cardholderName: MutableState<String>,
    expiryMonth: MutableState<String>,
    expiryYear: MutableState<String>,
    cvv: MutableState<String>,
    cardPin: MutableState<String>,
    firstName: MutableState<String>,
    lastName: MutableState<String>,
    identityEmail: MutableState<String>,
    phone: MutableState<String>,
    address: MutableState<String>,
    city: MutableState<String>,
    zipCode: MutableState<String>,
    country: MutableState<String>,
    passportNumber: MutableState<String>,
    noteContent: MutableState<String>,
) {
    // Keyed on initialUrl, so the host lookup runs again only when that argument changes.
    // faviconHost is null both when no URL was passed and when hostOf yields null, and either case
    // hides the avatar row below.
    val faviconHost   = remember(initialUrl) { initialUrl?.let { FaviconCache.hostOf(it) } }
    // Also keyed on initialUrl, so a new URL discards the old bitmap and the avatar falls back to
    // the letter until a new image is stored.
    val favicon       = remember(initialUrl) { mutableStateOf<Bitmap?>(null) }
    // Recomputed on every recomposition from the bitmap state, so it turns true as soon as a
    // bitmap is stored.
    val faviconLoaded = favicon.value != null
    // Read here during composition because the LaunchedEffect body below is not composable and
    // cannot read a CompositionLocal itself.
    val ctx           = androidx.compose.ui.platform.LocalContext.current

    // Restarts whenever faviconHost changes and cancels any load still running for the previous
    // host. loadFavicon gets the state holder itself, so a bitmap it stores there recomposes the
    // avatar. The effect is launched even when faviconHost is null.
    LaunchedEffect(faviconHost) { loadFavicon(faviconHost, ctx, favicon) }

    // Children are spaced 10dp apart. Under the avatar, the extra 12dp Spacer adds to that
    // spacing, giving a 22dp gap before the name field.
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),

    ) {
        // Both checks are needed, because a non-null initialUrl can still produce a null host; in
        // that case no avatar is drawn at all rather than an empty circle.
        if (initialUrl != null && faviconHost != null) {
            Row(
                modifier              = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment     = Alignment.Top
            ) {
                // A white backing sits behind a loaded icon. Until then, ncBlue at 15% alpha
                // frames the letter fallback.
                Surface(
                    modifier = Modifier.size(64.dp),
                    shape    = CircleShape,
                    color    = if (faviconLoaded) Color.White else ncBlue.copy(alpha = 0.15f)
                ) {
                    // The image is padded 10dp inside the 64dp circle, leaving 44dp for the icon,
                    // and Fit scaling keeps its aspect ratio.
                    if (favicon.value != null) {
                        Image(
                            bitmap             = favicon.value!!.asImageBitmap(),
                            contentDescription = null,
                            modifier           = Modifier.padding(10.dp),
                            contentScale       = ContentScale.Fit
                        )
                    } else {
                        Box(contentAlignment = Alignment.Center, modifier = Modifier.fillMaxSize()) {
                            // Shows the first character of the current name, uppercased, and
                            // follows typing live: a name of "mail" shows "M", and an empty name
                            // leaves the circle blank.
                            Text(
                                text  = name.value.take(1).uppercase(),
                                color = ncBlue,
                                style = MaterialTheme.typography.titleSmall
                            )
                        }
                    }
                }
            }
            Spacer(Modifier.height(12.dp))
        }

        // ── Name — primary field ──────────────────────────────────────────────
        OutlinedTextField(
            value         = name.value,
            onValueChange = { name.value = it },
            label         = { Text(stringResource(R.string.generator_lang_191), style = MaterialTheme.typography.labelSmall) },
            singleLine    = true,
            leadingIcon   = { Icon(Icons.Default.Key, null, tint = arkAcid) },
            shape         = RoundedCornerShape(14.dp),
            colors        = OutlinedTextFieldDefaults.colors(
                                                   focusedBorderColor      = arkAcid,
                                                   unfocusedBorderColor    = outline,
                                                   focusedLabelColor       = arkAcid,
                                                   unfocusedContainerColor = surfaceCard.copy(alpha = 0.4f),
                                                   focusedContainerColor   = surfaceCard.copy(alpha = 0.4f),
                                                   cursorColor             = arkAcid,
                                               ),
            modifier = Modifier.fillMaxWidth()
        )

        // ── Type-specific fields ──────────────────────────────────────────────
        when (entryType.value) {

            // Password entries show login, password, URL and TOTP secret fields. The TOTP field
            // revalidates on every edit and treats an empty value as valid, so the optional field
            // shows no error when left blank; any non-empty text must pass
            // TotpGenerator.isValidSecret. Validity is recomputed only inside that edit handler,
            // so totpValid keeps whatever the caller set until the user types. When invalid, the
            // field is marked in error, shows a red message, dims its icon and turns its focused
            // border red.
            EntryType.PASSWORD -> {
                OutlinedTextField(
                    value = login.value, onValueChange = { login.value = it },
                    label = { Text(stringResource(R.string.generator_lang_183), style = MaterialTheme.typography.labelSmall) },
                    singleLine = true,
                    leadingIcon = { Icon(Icons.Default.Person, null, tint = arkAcid) },
                    shape = RoundedCornerShape(14.dp),
                    modifier = Modifier.fillMaxWidth(),
                    colors = OutlinedTextFieldDefaults.colors(focusedBorderColor=arkAcid,unfocusedBorderColor=outline,focusedLabelColor=arkAcid,unfocusedContainerColor=surfaceCard.copy(alpha=0.4f),focusedContainerColor=surfaceCard.copy(alpha=0.4f),cursorColor=arkAcid)
                )
                // The password is masked unless passwordVisible is true. The trailing Row holds
                // two buttons, so the generator switch and the masking switch sit side by side in
                // one slot.
                OutlinedTextField(
                    value = password.value, onValueChange = { password.value = it },
                    label = { Text(stringResource(R.string.generator_lang_184), style = MaterialTheme.typography.labelSmall) },
                    singleLine = true,
                    leadingIcon = { Icon(Icons.Default.Lock, null, tint = arkAcid) },
                    visualTransformation = if (passwordVisible.value) VisualTransformation.None else PasswordVisualTransformation(),
                    trailingIcon = {
                        Row {
                            // Only flips the showGenerator flag. Nothing in this composable reads
                            // it, so what the flag opens depends on whoever owns that state.
                            IconButton(onClick = { showGenerator.value = !showGenerator.value }) {
                                Icon(Icons.Default.AutoFixHigh, null, tint = arkAcid.copy(alpha = 0.7f))
                            }
                            // The icon shows the action a tap will take: VisibilityOff while the
                            // password is shown, Visibility while it is masked.
                            IconButton(onClick = { passwordVisible.value = !passwordVisible.value }) {
                                Icon(if (passwordVisible.value) Icons.Default.VisibilityOff else Icons.Default.Visibility, null, tint = arkAcid)
                            }
                        }
                    },
                    shape = RoundedCornerShape(14.dp),
                    modifier = Modifier.fillMaxWidth(),
                    colors = OutlinedTextFieldDefaults.colors(focusedBorderColor=arkAcid,unfocusedBorderColor=outline,focusedLabelColor=arkAcid,unfocusedContainerColor=surfaceCard.copy(alpha=0.4f),focusedContainerColor=surfaceCard.copy(alpha=0.4f),cursorColor=arkAcid)
                )
                // This url state is the same one the card branch edits, so a URL typed under one
                // type is still present after switching to the other.
                OutlinedTextField(
                    value         = url.value,
                    onValueChange = { url.value = it },
                    label         = { Text(stringResource(R.string.generator_lang_185), style = MaterialTheme.typography.labelSmall) },
                    singleLine    = true,
                    leadingIcon   = { Icon(Icons.Default.Language, null, tint = arkAcid) },
                    shape         = RoundedCornerShape(14.dp),
                    modifier      = Modifier.fillMaxWidth(),
                    colors        = OutlinedTextFieldDefaults.colors(
                        focusedBorderColor      = arkAcid,
                        unfocusedBorderColor    = outline,
                        focusedLabelColor       = arkAcid,
                        unfocusedContainerColor = surfaceCard.copy(alpha = 0.4f),
                        focusedContainerColor   = surfaceCard.copy(alpha = 0.4f),
                        cursorColor             = arkAcid,
                    )
                )
                // ── 2FA / TOTP ─────────────────────────────────────────────
                OutlinedTextField(
                    value         = totpSecret.value,
                    onValueChange = { v ->
                        totpSecret.value = v
                        totpValid.value  = v.isEmpty() || TotpGenerator.isValidSecret(v)
                    },
                    label         = { Text(stringResource(R.string.generator_lang_193), style = MaterialTheme.typography.labelSmall) },
                    placeholder   = {
                        Text("JBSWY3DPEHPK3PXP",
                            fontFamily   = FontFamily.Monospace,
                            style        = MaterialTheme.typography.bodySmall,
                            color        = com.norlenix.android.ui.theme.textFaint
                        )
                    },
                    singleLine    = true,
                    isError       = !totpValid.value,
                    supportingText = if (!totpValid.value)
                        ({ Text(stringResource(R.string.generator_lang_194), style = MaterialTheme.typography.labelSmall, color = com.norlenix.android.ui.theme.red) }) else null,
                    leadingIcon   = {
                        Icon(
                            Icons.Default.Security,
                            null,
                            tint = if (totpValid.value) arkAcid
                                   else textDim
                        )
                    },
                    shape    = RoundedCornerShape(14.dp),
                    modifier = Modifier.fillMaxWidth(),
                    colors   = OutlinedTextFieldDefaults.colors(
                        focusedBorderColor      = if (totpValid.value) arkAcid else red,
                        unfocusedBorderColor    = outline,
                        focusedLabelColor       = arkAcid,
                        unfocusedContainerColor = surfaceCard.copy(alpha = 0.4f),
                        focusedContainerColor   = surfaceCard.copy(alpha = 0.4f),
                        cursorColor             = arkAcid,
                    )
                )
            }

            // Card entries show number, cardholder, expiry, CVV, PIN and a URL, using
            // fieldColors() instead of the inline color sets the password branch spells out. The
            // error flag is recomputed on each recomposition from the stored digits. With 12
            // digits no check runs; from 13 digits on, any number failing CardUtils.isValidLuhn
            // marks the field.
            EntryType.CARD -> {
                // Luhn check only once enough digits are entered
                val cardNumberError = cardNumber.value.length >= 13 && !CardUtils.isValidLuhn(cardNumber.value)
                // Edits keep only digits and at most 16 of them: pasting "4111 1111 1111 1111"
                // stores 16 digits without spaces, and a 19-digit paste keeps its first 16. Any
                // display formatting comes from CardNumberVisualTransformation, while the stored
                // value stays digits only. Unlike on the TOTP field, supportingText here is always
                // a lambda, and its content is empty while the number passes.
                OutlinedTextField(
                    value = cardNumber.value, onValueChange = { cardNumber.value = it.filter { c -> c.isDigit() }.take(16) },
                    label = { Text(stringResource(R.string.generator_lang_187), style = MaterialTheme.typography.labelSmall) },
                    singleLine = true,
                    leadingIcon = { Icon(Icons.Default.CreditCard, null, tint = arkAcid) },
                    isError = cardNumberError,
                    supportingText = { if (cardNumberError) Text(stringResource(R.string.generator_lang_186), color = com.norlenix.android.ui.theme.red) },
                    visualTransformation = CardNumberVisualTransformation,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    shape = RoundedCornerShape(14.dp),
                    modifier = Modifier.fillMaxWidth(),
                    colors = fieldColors()
                )
                OutlinedTextField(
                    value = cardholderName.value, onValueChange = { cardholderName.value = it },
                    label = { Text(stringResource(R.string.generator_lang_188), style = MaterialTheme.typography.labelSmall) },
                    singleLine = true, leadingIcon = { Icon(Icons.Default.Person, null, tint = arkAcid) },
                    shape = RoundedCornerShape(14.dp), modifier = Modifier.fillMaxWidth(), colors = fieldColors()
                )
                // The three fields share the row width equally through weight(1f), each at least
                // 60dp wide, while the slash takes only its own width. Its 16dp top padding lowers
                // it toward the text line of the top-aligned fields.
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    // Month and year are capped at two characters in these lambdas. No month range
                    // or expiry check happens here, so anything NumericField passes through, up to
                    // that length, is stored.
                    NumericField(expiryMonth.value, "MM", { expiryMonth.value = it.take(2) }, Modifier.weight(1f).widthIn(min = 60.dp))
                    Text("/", color = com.norlenix.android.ui.theme.textDim, modifier = Modifier.padding(top = 16.dp))
                    NumericField(expiryYear.value,  "RR", { expiryYear.value = it.take(2) },  Modifier.weight(1f).widthIn(min = 60.dp))
                    // CVV allows up to four characters, so both three- and four-digit codes fit.
                    NumericField(cvv.value,         "CVV",{ cvv.value = it.take(4) },          Modifier.weight(1f).widthIn(min = 60.dp))
                }
                // The PIN is always masked, with no visibility toggle and no length cap in its
                // edit handler.
                OutlinedTextField(
                    value = cardPin.value, onValueChange = { cardPin.value = it },
                    label = { Text(stringResource(R.string.generator_lang_189), style = MaterialTheme.typography.labelSmall) },
                    singleLine = true, leadingIcon = { Icon(Icons.Default.Lock, null, tint = arkAcid) },
                    visualTransformation = PasswordVisualTransformation(),
                    shape = RoundedCornerShape(14.dp), modifier = Modifier.fillMaxWidth(), colors = fieldColors()
                )
                OutlinedTextField(
                    value = url.value, onValueChange = { url.value = it },
                    label = { Text(stringResource(R.string.generator_lang_190), style = MaterialTheme.typography.labelSmall) },
                    placeholder = { Text("https://", style = MaterialTheme.typography.bodySmall) },
                    singleLine = true, leadingIcon = { Icon(Icons.Default.Language, null) },
                    shape = RoundedCornerShape(14.dp), modifier = Modifier.fillMaxWidth(), colors = fieldColors()
                )
            }

            // Identity entries put paired fields in rows where weight(1f) splits the width evenly,
            // and the other fields span the full width. Every field stores raw text with no
            // filtering or checks.
            EntryType.IDENTITY -> {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    OutlinedTextField(value = firstName.value, onValueChange = { firstName.value = it },
                        label = { Text(stringResource(R.string.generator_lang_196), style = MaterialTheme.typography.labelSmall) }, singleLine = true,
                        shape = RoundedCornerShape(14.dp), modifier = Modifier.weight(1f), colors = fieldColors())
                    OutlinedTextField(value = lastName.value, onValueChange = { lastName.value = it },
                        label = { Text(stringResource(R.string.generator_lang_197), style = MaterialTheme.typography.labelSmall) }, singleLine = true,
                        shape = RoundedCornerShape(14.dp), modifier = Modifier.weight(1f), colors = fieldColors())
                }
                OutlinedTextField(value = identityEmail.value, onValueChange = { identityEmail.value = it },
                    label = { Text(stringResource(R.string.generator_lang_183), style = MaterialTheme.typography.labelSmall) }, singleLine = true,
                    leadingIcon = { Icon(Icons.Default.Email, null, tint = arkAcid) },
                    shape = RoundedCornerShape(14.dp), modifier = Modifier.fillMaxWidth(), colors = fieldColors())
                OutlinedTextField(value = phone.value, onValueChange = { phone.value = it },
                    label = { Text(stringResource(R.string.generator_lang_198), style = MaterialTheme.typography.labelSmall) }, singleLine = true,
                    leadingIcon = { Icon(Icons.Default.Phone, null, tint = arkAcid) },
                    shape = RoundedCornerShape(14.dp), modifier = Modifier.fillMaxWidth(), colors = fieldColors())
                OutlinedTextField(value = address.value, onValueChange = { address.value = it },
                    label = { Text(stringResource(R.string.generator_lang_199), style = MaterialTheme.typography.labelSmall) }, singleLine = true,
                    shape = RoundedCornerShape(14.dp), modifier = Modifier.fillMaxWidth(), colors = fieldColors())
                // City and zip code each take half of one row, like the first and last name row
                // above.
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    OutlinedTextField(value = city.value, onValueChange = { city.value = it },
                        label = { Text(stringResource(R.string.generator_lang_201), style = MaterialTheme.typography.labelSmall) }, singleLine = true,
                        shape = RoundedCornerShape(14.dp), modifier = Modifier.weight(1f), colors = fieldColors())
                    OutlinedTextField(value = zipCode.value, onValueChange = { zipCode.value = it },
                        label = { Text(stringResource(R.string.generator_lang_200), style = MaterialTheme.typography.labelSmall) }, singleLine = true,
                        shape = RoundedCornerShape(14.dp), modifier = Modifier.weight(1f), colors = fieldColors())
                }
                OutlinedTextField(value = country.value, onValueChange = { country.value = it },
                    label = { Text(stringResource(R.string.generator_lang_202), style = MaterialTheme.typography.labelSmall) }, singleLine = true,
                    shape = RoundedCornerShape(14.dp), modifier = Modifier.fillMaxWidth(), colors = fieldColors())
                OutlinedTextField(value = passportNumber.value, onValueChange = { passportNumber.value = it },
                    label = { Text(stringResource(R.string.generator_lang_203), style = MaterialTheme.typography.labelSmall) }, singleLine = true,
                    shape = RoundedCornerShape(14.dp), modifier = Modifier.fillMaxWidth(), colors = fieldColors())
            }

            // Notes get one multi-line field, since singleLine is not set. It starts at least
            // 150dp tall, grows with the text up to 20 visible lines, and scrolls inside itself
            // beyond that.
            EntryType.NOTE -> {
                OutlinedTextField(
                    value = noteContent.value, onValueChange = { noteContent.value = it },
                    label = { Text(stringResource(R.string.generator_lang_204), style = MaterialTheme.typography.labelSmall) },
                    shape = RoundedCornerShape(14.dp),
                    modifier = Modifier.fillMaxWidth().heightIn(min = 150.dp),
                    maxLines = 20, colors = fieldColors()
                )
            }
        }

    }
}
