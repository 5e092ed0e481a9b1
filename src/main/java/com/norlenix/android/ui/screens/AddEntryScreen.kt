/*
 * Builds the Compose form that creates or edits a vault entry of one of four kinds: password,
 * card, identity or note. AddEntryScreen keeps the fields of all four kinds as remembered state at
 * once, shows the fields of the selected kind plus the shared folder, custom field, notes and tag
 * sections, and on Save packs the values into one onSave call. For card, identity and note
 * entries, the last argument of that call carries the kind's details converted with toJson.
 * FolderPickerDialog and PasswordGeneratorDialog keep no state of their own: they read values
 * passed in by the screen, report choices back through callbacks, and the screen decides when they
 * are shown.
 */
package com.norlenix.android.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.AutoFixHigh
import androidx.compose.material.icons.filled.Badge
import androidx.compose.material.icons.filled.CreditCard
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Inbox
import androidx.compose.material.icons.filled.Language
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material.icons.filled.Pin
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material.icons.filled.Tag
import androidx.compose.material.icons.filled.Title
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextFieldColors
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import com.norlenix.android.data.local.FolderEntity
import com.norlenix.android.model.CardData
import com.norlenix.android.model.CustomFieldDef
import com.norlenix.android.model.EntryType
import com.norlenix.android.model.IdentityData
import com.norlenix.android.model.NoteData
import com.norlenix.android.model.toJson
import com.norlenix.android.ui.components.CustomFieldsSection
import com.norlenix.android.ui.theme.arkAcid
import com.norlenix.android.ui.theme.bgDeep
import com.norlenix.android.ui.theme.bgMain
import com.norlenix.android.ui.theme.outline
import com.norlenix.android.ui.theme.surfaceCard
import com.norlenix.android.ui.theme.textDim
import com.norlenix.android.ui.theme.textPrimary
import com.norlenix.android.util.CardUtils
import com.norlenix.android.util.LocaleHelper

/**
 * Entry form whose initial* parameters prefill the fields. A null initialEntryType starts the form
 * on PASSWORD. The caller receives the result only through onSave; the screen never closes itself
 * and leaves navigation to onSave and onBack. passwordGenerator is called with the length and
 * symbols choice from the generator dialog, and its returned string replaces the password field.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AddEntryScreen(
    onSave: (
        name: String,
        login: String,
        password: String,
        url: String,
        notes: String,
        tags: List<String>,
        totpSecret: String,
        folderId: Int,
        customFields: List<CustomFieldDef>,
        entryType: String,
        extraData: String
    ) -> Unit,
    onBack: () -> Unit,
    passwordGenerator: (Int, Boolean) -> String,
    initialName: String? = null,
    initialLogin: String? = null,
    initialPassword: String? = null,
    initialUrl: String? = null,
    folders: List<FolderEntity>? = null,
    initialEntryType: String? = null,
    initialCardData: CardData? = null,
    initialIdentityData: IdentityData? = null,
    initialNoteData: NoteData? = null,
    initialNotes: String = "",
    initialTags: String = "",
    initialTotpSecret: String = "",
    initialFolderId: Int = 0,
    initialFolderName: String = LocaleHelper.t("add_no_folder"),
    initialCustomFields: List<CustomFieldDef> = emptyList()
) {
    // Each remember has no key, so the initial* values are read only on first composition. If the
    // caller later passes different initial values, they do not reset fields the user is already
    // editing.
    var entryType by remember { mutableStateOf(initialEntryType?.let { EntryType.fromString(it) } ?: EntryType.PASSWORD) }
    var name by remember { mutableStateOf(initialName ?: "") }
    var login by remember { mutableStateOf(initialLogin ?: "") }
    var password by remember { mutableStateOf(initialPassword ?: "") }
    var url by remember { mutableStateOf(initialUrl ?: "") }
    var notes by remember { mutableStateOf(initialNotes) }
    var tags by remember { mutableStateOf(initialTags) }
    var totpSecret by remember { mutableStateOf(initialTotpSecret) }
    // Set by the TotpPreview callback and used only to mark the TOTP field as an error. It starts
    // true, so a prefilled secret is not flagged before the preview reports.
    var totpValid by remember { mutableStateOf(true) }
    // The folder id and its display name are kept separately because the button shows the name,
    // while only the id goes to onSave. 0 is the id the picker sends for "no folder".
    var selectedFolderId by remember { mutableIntStateOf(initialFolderId) }
    var selectedFolderName by remember { mutableStateOf(initialFolderName) }
    var showFolderPicker by remember { mutableStateOf(false) }
    // Replaced as a whole by CustomFieldsSection's onUpdate and passed unchanged to onSave for
    // every entry type.
    var customFields by remember { mutableStateOf<List<CustomFieldDef>>(initialCustomFields.toMutableList()) }
    // Card fields stay in state when another type is selected, so switching back to CARD shows
    // what was typed before.
    var cardholderName by remember { mutableStateOf(initialCardData?.cardholderName ?: "") }
    var cardNumber by remember { mutableStateOf(initialCardData?.cardNumber ?: "") }
    var expiryMonth by remember { mutableStateOf(initialCardData?.expiryMonth ?: "") }
    var expiryYear by remember { mutableStateOf(initialCardData?.expiryYear ?: "") }
    var cvv by remember { mutableStateOf(initialCardData?.cvv ?: "") }
    var cardPin by remember { mutableStateOf(initialCardData?.pin ?: "") }
    // Recomputed on every recomposition instead of being stored. Numbers shorter than 13
    // characters are never flagged, so a 12-digit draft shows no error. A 16-digit number that
    // fails CardUtils.isValidLuhn is flagged and also blocks Save through canSave.
    val cardNumberInvalid = entryType == EntryType.CARD && cardNumber.length >= 13 && !CardUtils.isValidLuhn(cardNumber)
    // Identity fields are initialised from initialIdentityData in the same once-only way as the
    // card fields.
    var firstName by remember { mutableStateOf(initialIdentityData?.firstName ?: "") }
    var lastName by remember { mutableStateOf(initialIdentityData?.lastName ?: "") }
    var identityEmail by remember { mutableStateOf(initialIdentityData?.email ?: "") }
    var phone by remember { mutableStateOf(initialIdentityData?.phone ?: "") }
    var address by remember { mutableStateOf(initialIdentityData?.address ?: "") }
    var city by remember { mutableStateOf(initialIdentityData?.city ?: "") }
    var zipCode by remember { mutableStateOf(initialIdentityData?.zipCode ?: "") }
    var country by remember { mutableStateOf(initialIdentityData?.country ?: "") }
    var passportNumber by remember { mutableStateOf(initialIdentityData?.passportNumber ?: "") }
    // The note body is kept apart from notes. Only NOTE entries send it, in the notes slot of
    // onSave.
    var noteContent by remember { mutableStateOf(initialNoteData?.content ?: "") }

    // The dialog is composed only while both conditions hold. Selecting a folder or dismissing
    // clears showFolderPicker, which removes the dialog on the next recomposition.
    if (showFolderPicker && folders != null) {
        FolderPickerDialog(
            folders = folders,
            currentFolderId = selectedFolderId,
            onSelect = { id, name -> selectedFolderId = id; selectedFolderName = name; showFolderPicker = false },
            onDismiss = { showFolderPicker = false }
        )
    }

    // Generator dialog state lives here rather than in the dialog. Length and symbol choices
    // therefore survive closing and reopening the dialog for as long as this screen stays
    // composed.
    var passwordVisible by remember { mutableStateOf(false) }
    var showGenerator by remember { mutableStateOf(false) }
    // Generator defaults: 20 characters with symbols, set by the dialog's slider and checkbox.
    var generatedLength by remember { mutableIntStateOf(20) }
    var includeSymbols by remember { mutableStateOf(true) }

    // The Save action lives in the top bar, so it can act on the current field values while the
    // form body below scrolls.
    Scaffold(
        containerColor = bgMain,
        topBar = {
            TopAppBar(
                title = { Text(LocaleHelper.t("add_title"), color = textPrimary) },
                navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, LocaleHelper.t("generic_back"), tint = textDim) } },
                actions = {
                    val canSave = when (entryType) {
                        // canSave lists the required fields per type. A password entry needs a
                        // name and a password; login, URL and TOTP are optional.
                        EntryType.PASSWORD -> name.isNotEmpty() && password.isNotEmpty()
                        // A card needs a holder and a number, and the number must not be flagged
                        // by cardNumberInvalid. Expiry, CVV and PIN may be empty.
                        EntryType.CARD -> cardholderName.isNotEmpty() && cardNumber.isNotEmpty() && !cardNumberInvalid
                        // An identity needs both first and last name; every other identity field
                        // is optional.
                        EntryType.IDENTITY -> firstName.isNotEmpty() && lastName.isNotEmpty()
                        // A note needs a title in name and a non-empty body.
                        EntryType.NOTE -> name.isNotEmpty() && noteContent.isNotEmpty()
                    }
                    TextButton(onClick = {
                        when (entryType) {
                            // Password entries send their fields directly, with an empty string as
                            // extraData because they have no extra JSON payload.
                            EntryType.PASSWORD -> onSave(
                                name, login, password, url, notes, parseTags(tags),
                                totpSecret, selectedFolderId, customFields,
                                EntryType.PASSWORD.value, ""
                            )
                            // Card entries use the holder name as the entry name and send empty
                            // login, password and URL. The card brand comes from
                            // CardUtils.detectBrand on the current number. totpSecret is still
                            // passed, so a secret typed while PASSWORD was selected goes along
                            // with the card.
                            EntryType.CARD -> onSave(
                                cardholderName, "", "", "", notes, parseTags(tags),
                                totpSecret, selectedFolderId, customFields,
                                EntryType.CARD.value,
                                CardData(cardholderName, cardNumber, expiryMonth, expiryYear, cvv, cardPin, brand = CardUtils.detectBrand(cardNumber)).toJson()
                            )
                            // The name is built from both parts and trimmed. First "Ann" and last
                            // "Lee" give "Ann Lee". The email is passed both as login and inside
                            // the identity JSON.
                            EntryType.IDENTITY -> onSave(
                                "$firstName $lastName".trim(), identityEmail, "", "", notes, parseTags(tags),
                                totpSecret, selectedFolderId, customFields,
                                EntryType.IDENTITY.value,
                                IdentityData(firstName, lastName, identityEmail, phone, address, city, zipCode, country, passportNumber).toJson()
                            )
                            // Note entries pass noteContent in the notes slot, so the shared Notes
                            // text is not part of this call. The TOTP argument is an empty string
                            // whatever totpSecret holds.
                            EntryType.NOTE -> onSave(
                                name, "", "", "", noteContent, parseTags(tags),
                                "", selectedFolderId, customFields,
                                EntryType.NOTE.value,
                                NoteData(noteContent).toJson()
                            )
                        }
                    }, enabled = canSave) {
                        // The label colour follows the same canSave value as enabled, so the
                        // button never looks active while it is disabled.
                        Text(LocaleHelper.t("generic_save"), color = if (canSave) arkAcid else textDim)
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = bgDeep)
            )
        }
    ) { padding ->
        Column(modifier = Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(20.dp)) {
            // The rest of the form is one vertically scrolling Column. The type chips come first,
            // then the per-type card, folder, custom fields and notes/tags.
            Text(LocaleHelper.t("add_entry_type"), color = textDim, style = MaterialTheme.typography.labelSmall)
            Spacer(Modifier.height(4.dp))
            // Entry type selector
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // One chip is drawn for each EntryType entry. Each `when` over the type is
                // exhaustive, so adding an enum entry requires new branches here and in canSave,
                // Save and the field card.
                EntryType.entries.forEach { type ->
                    val isSelected = entryType == type
                    val icon = when (type) {
                        EntryType.PASSWORD -> Icons.Default.Lock
                        EntryType.CARD -> Icons.Default.CreditCard
                        EntryType.IDENTITY -> Icons.Default.Badge
                        EntryType.NOTE -> Icons.Default.Description
                    }
                    // Changing the type only swaps which fields are shown and which are sent on
                    // Save. Values typed for other types are kept.
                    FilterChip(selected = isSelected, onClick = { entryType = type },
                        label = {
                            Text(
                                when (type) {
                                    EntryType.PASSWORD -> LocaleHelper.t("type_password")
                                    EntryType.CARD -> LocaleHelper.t("type_card")
                                    EntryType.IDENTITY -> LocaleHelper.t("type_identity")
                                    EntryType.NOTE -> LocaleHelper.t("type_note")
                                },
                                maxLines = 1
                            )
                        },
                        leadingIcon = { Icon(icon, null, Modifier.size(16.dp)) },
                        colors = FilterChipDefaults.filterChipColors(selectedContainerColor = arkAcid.copy(alpha = 0.2f), selectedLabelColor = arkAcid, selectedLeadingIconColor = arkAcid))
                }
            }
            Spacer(Modifier.height(16.dp))

            // Only the field group of the selected type is composed inside this card. Fields of
            // other types leave the composition, but their values live in the screen's state.
            Card(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(14.dp),
                colors = CardDefaults.cardColors(containerColor = surfaceCard.copy(alpha = 0.7f)),
                elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)) {
                when (entryType) {
                    EntryType.PASSWORD -> {
                        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                            // Name field is hidden when autofill prefilled the URL of a new
                            // entry; an edited entry (it has a type) keeps it.
                            if (initialUrl == null || initialEntryType != null) {
                                // The name field is not composed when initialUrl is given and
                                // initialEntryType is null. In that case name can only come from
                                // initialName, and Save for PASSWORD still requires it to be
                                // non-empty.
                                OutlinedTextField(value = name, onValueChange = { name = it }, modifier = Modifier.fillMaxWidth(),
                                    label = { Text(LocaleHelper.t("add_field_name")) }, shape = RoundedCornerShape(14.dp),
                                    colors = fieldColors(), singleLine = true)
                            }
                            // The login label marks the field as optional, matching canSave, which
                            // does not check login.
                            OutlinedTextField(value = login, onValueChange = { login = it }, modifier = Modifier.fillMaxWidth(),
                                label = { Text(LocaleHelper.t("add_field_login_optional")) },
                                leadingIcon = { Icon(Icons.Default.Person, null, tint = textDim) },
                                shape = RoundedCornerShape(14.dp), colors = fieldColors(), singleLine = true)
                            // The password is masked by PasswordVisualTransformation unless
                            // passwordVisible is set. Masking only changes what is displayed; the
                            // stored value is the plain text.
                            OutlinedTextField(value = password, onValueChange = { password = it }, modifier = Modifier.fillMaxWidth(),
                                label = { Text(LocaleHelper.t("add_field_password")) },
                                leadingIcon = { Icon(Icons.Default.Lock, null, tint = textDim) },
                                trailingIcon = {
                                    Row {
                                        // The content description names the action the button
                                        // performs in its current state; the icon shows whether
                                        // the text is visible.
                                        IconButton(onClick = { passwordVisible = !passwordVisible }) {
                                            val desc = if (passwordVisible) LocaleHelper.t("login_toggle_visibility_hide") else LocaleHelper.t("login_toggle_visibility")
                                            Icon(if (passwordVisible) Icons.Default.Visibility else Icons.Default.VisibilityOff, desc, tint = textDim)
                                        }
                                        // Opens PasswordGeneratorDialog, which is composed at the
                                        // end of AddEntryScreen outside the Scaffold.
                                        IconButton(onClick = { showGenerator = true }) { Icon(Icons.Default.AutoFixHigh, LocaleHelper.t("add_field_generate"), tint = arkAcid) }
                                    }
                                },
                                shape = RoundedCornerShape(14.dp), colors = fieldColors(), singleLine = true,
                                visualTransformation = if (passwordVisible) VisualTransformation.None else PasswordVisualTransformation())
                            // The URL is sent as typed, with no format check before Save.
                            OutlinedTextField(value = url, onValueChange = { url = it }, modifier = Modifier.fillMaxWidth(),
                                label = { Text(LocaleHelper.t("add_field_url_optional")) },
                                leadingIcon = { Icon(Icons.Default.Language, null, tint = textDim) },
                                shape = RoundedCornerShape(14.dp), colors = fieldColors(), singleLine = true)

                            // TOTP Secret
                            OutlinedTextField(value = totpSecret, onValueChange = { totpSecret = it },
                                modifier = Modifier.fillMaxWidth(),
                                label = { Text(LocaleHelper.t("add_field_totp")) },
                                placeholder = { Text(LocaleHelper.t("add_field_totp_placeholder")) },
                                leadingIcon = { Icon(Icons.Default.Schedule, null, tint = textDim) },
                                shape = RoundedCornerShape(14.dp), colors = fieldColors(), singleLine = true,
                                isError = totpSecret.isNotEmpty() && !totpValid,
                                supportingText = {
                                    if (totpSecret.isNotEmpty()) {
                                        // TotpPreview is composed only while a secret is present
                                        // and reports validity through the callback into
                                        // totpValid. After the field is cleared, totpValid keeps
                                        // its last value, but isError is false because the secret
                                        // is empty.
                                        TotpPreview(totpSecret, onValidationResult = { totpValid = it })
                                    }
                                })
                        }
                    }
                    // The card type shows holder, number, expiry, CVV and PIN fields; notes, tags,
                    // folder and custom fields come from the shared sections below.
                    EntryType.CARD -> {
                        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                            OutlinedTextField(value = cardholderName, onValueChange = { cardholderName = it },
                                modifier = Modifier.fillMaxWidth(), label = { Text(LocaleHelper.t("add_card_holder")) },
                                placeholder = { Text(LocaleHelper.t("add_card_holder_placeholder")) },
                                leadingIcon = { Icon(Icons.Default.Person, null, tint = textDim) },
                                shape = RoundedCornerShape(14.dp), colors = fieldColors(), singleLine = true)
                            // Input longer than 19 characters is ignored, so the field keeps its
                            // previous value instead of truncating. Any characters are accepted
                            // here; CardNumberVisualTransformation only changes how the number is
                            // displayed.
                            OutlinedTextField(value = cardNumber, onValueChange = { if (it.length <= 19) cardNumber = it },
                                modifier = Modifier.fillMaxWidth(), label = { Text(LocaleHelper.t("add_card_number")) },
                                placeholder = { Text("0000 0000 0000 0000") },
                                leadingIcon = { Icon(Icons.Default.CreditCard, null, tint = textDim) },
                                isError = cardNumberInvalid,
                                supportingText = if (cardNumberInvalid) {{ Text(LocaleHelper.t("card_invalid_number"), color = Color(0xFFFF5252)) }} else null,
                                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                                shape = RoundedCornerShape(14.dp), colors = fieldColors(), singleLine = true,
                                visualTransformation = CardNumberVisualTransformation)
                            // The three short fields share the row equally through weight(1f).
                            // NumericField strips non-digits but sets no length limit.
                            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                                NumericField(expiryMonth, LocaleHelper.t("add_card_month"), { expiryMonth = it }, Modifier.weight(1f))
                                NumericField(expiryYear, LocaleHelper.t("add_card_year"), { expiryYear = it }, Modifier.weight(1f))
                                NumericField(cvv, LocaleHelper.t("add_card_cvv"), { cvv = it }, Modifier.weight(1f))
                            }
                            // The PIN is capped at 8 characters the same way as the card number: a
                            // longer edit is dropped whole. It is masked on screen.
                            OutlinedTextField(value = cardPin, onValueChange = { if (it.length <= 8) cardPin = it },
                                modifier = Modifier.fillMaxWidth(), label = { Text(LocaleHelper.t("add_card_pin")) },
                                placeholder = { Text(LocaleHelper.t("add_card_pin_placeholder")) },
                                leadingIcon = { Icon(Icons.Default.Pin, null, tint = textDim) },
                                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                                shape = RoundedCornerShape(14.dp), colors = fieldColors(), singleLine = true,
                                visualTransformation = PasswordVisualTransformation())
                        }
                    }
                    // Identity fields are all free text except phone and passport, which only
                    // request a different keyboard.
                    EntryType.IDENTITY -> {
                        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                                // First and last name share a row; both are required by canSave.
                                OutlinedTextField(value = firstName, onValueChange = { firstName = it },
                                    modifier = Modifier.weight(1f), label = { Text(LocaleHelper.t("add_identity_first")) },
                                    leadingIcon = { Icon(Icons.Default.Person, null, tint = textDim) },
                                    shape = RoundedCornerShape(14.dp), colors = fieldColors(), singleLine = true)
                                OutlinedTextField(value = lastName, onValueChange = { lastName = it },
                                    modifier = Modifier.weight(1f), label = { Text(LocaleHelper.t("add_identity_last")) },
                                    shape = RoundedCornerShape(14.dp), colors = fieldColors(), singleLine = true)
                            }
                            // The identity email is sent twice on Save: as the login argument and
                            // inside IdentityData.
                            OutlinedTextField(value = identityEmail, onValueChange = { identityEmail = it },
                                modifier = Modifier.fillMaxWidth(), label = { Text(LocaleHelper.t("add_identity_email")) },
                                placeholder = { Text(LocaleHelper.t("add_identity_email_placeholder")) },
                                leadingIcon = { Icon(Icons.Default.Email, null, tint = textDim) },
                                shape = RoundedCornerShape(14.dp), colors = fieldColors(), singleLine = true)
                            // The Phone keyboard type only affects the on-screen keyboard; the
                            // value is not filtered.
                            OutlinedTextField(value = phone, onValueChange = { phone = it },
                                modifier = Modifier.fillMaxWidth(), label = { Text(LocaleHelper.t("add_identity_phone")) },
                                placeholder = { Text("") },
                                leadingIcon = { Icon(Icons.Default.Phone, null, tint = textDim) },
                                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                                shape = RoundedCornerShape(14.dp), colors = fieldColors(), singleLine = true)
                            OutlinedTextField(value = address, onValueChange = { address = it },
                                modifier = Modifier.fillMaxWidth(), label = { Text(LocaleHelper.t("add_identity_address")) },
                                placeholder = { Text("") },
                                leadingIcon = { Icon(Icons.Default.Home, null, tint = textDim) },
                                shape = RoundedCornerShape(14.dp), colors = fieldColors(), singleLine = true)
                            // City, zip code and country share one row in equal thirds.
                            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                                OutlinedTextField(value = city, onValueChange = { city = it },
                                    modifier = Modifier.weight(1f), label = { Text(LocaleHelper.t("add_identity_city")) },
                                    shape = RoundedCornerShape(14.dp), colors = fieldColors(), singleLine = true)
                                OutlinedTextField(value = zipCode, onValueChange = { zipCode = it },
                                    modifier = Modifier.weight(1f), label = { Text(LocaleHelper.t("add_identity_zipcode")) },
                                    shape = RoundedCornerShape(14.dp), colors = fieldColors(), singleLine = true)
                                OutlinedTextField(value = country, onValueChange = { country = it },
                                    modifier = Modifier.weight(1f), label = { Text(LocaleHelper.t("add_identity_country")) },
                                    shape = RoundedCornerShape(14.dp), colors = fieldColors(), singleLine = true)
                            }
                            // The passport number is masked on screen like a password. The Number
                            // keyboard does not stop other characters from being entered.
                            OutlinedTextField(value = passportNumber, onValueChange = { passportNumber = it },
                                modifier = Modifier.fillMaxWidth(), label = { Text(LocaleHelper.t("add_identity_passport")) },
                                placeholder = { Text(LocaleHelper.t("add_identity_passport_placeholder")) },
                                leadingIcon = { Icon(Icons.Default.Badge, null, tint = textDim) },
                                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                                shape = RoundedCornerShape(14.dp), colors = fieldColors(), singleLine = true,
                                visualTransformation = PasswordVisualTransformation())
                        }
                    }
                    // Note entries reuse the name state, so a title typed for a password entry
                    // carries over when switching to NOTE.
                    EntryType.NOTE -> {
                        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                            OutlinedTextField(value = name, onValueChange = { name = it },
                                modifier = Modifier.fillMaxWidth(), label = { Text(LocaleHelper.t("add_note_name")) },
                                placeholder = { Text(LocaleHelper.t("add_note_name_placeholder")) },
                                leadingIcon = { Icon(Icons.Default.Title, null, tint = textDim) },
                                shape = RoundedCornerShape(14.dp), colors = fieldColors(), singleLine = true)
                            // The body field is at least 150dp tall and shows up to 10 lines
                            // before scrolling internally.
                            OutlinedTextField(value = noteContent, onValueChange = { noteContent = it },
                                modifier = Modifier.fillMaxWidth().heightIn(min = 150.dp),
                                label = { Text(LocaleHelper.t("add_note_content")) },
                                shape = RoundedCornerShape(14.dp), colors = fieldColors(), maxLines = 10)
                        }
                    }
                }
            }
            // The sections below are shown for every entry type.
            Spacer(Modifier.height(16.dp))
            // Folder selector
            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(14.dp),
                colors = CardDefaults.cardColors(containerColor = surfaceCard.copy(alpha = 0.7f)),
                elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)
            ) {
                // The folder section shows the currently selected folder's name on a button that
                // opens the picker.
                Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(Icons.Default.Folder, null, tint = arkAcid, modifier = Modifier.size(18.dp))
                        Spacer(Modifier.width(8.dp))
                        Text(LocaleHelper.t("add_folder_label"), color = textDim, style = MaterialTheme.typography.labelSmall)
                    }
                    // This only raises the flag. When folders is null, the condition in
                    // AddEntryScreen keeps the dialog from being composed.
                    OutlinedButton(
                        onClick = { showFolderPicker = true },
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(10.dp),
                        colors = ButtonDefaults.outlinedButtonColors(contentColor = arkAcid)
                    ) {
                        // Shows the stored name and does not look it up by id, so it reflects
                        // whatever name the last onSelect passed.
                        Text(selectedFolderName, maxLines = 1)
                    }
                }
            }
            // CustomFieldsSection sits between the folder card and the notes card, and its list
            // replaces customFields on every update.
            Spacer(Modifier.height(16.dp))
            // Custom fields
            CustomFieldsSection(fields = customFields, onUpdate = { customFields = it })
            Spacer(Modifier.height(16.dp))
            // Notes + Tags (common for all types)
            Card(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(14.dp),
                colors = CardDefaults.cardColors(containerColor = surfaceCard.copy(alpha = 0.7f)),
                elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)) {
                Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    // The shared notes are sent for password, card and identity entries; note
                    // entries send noteContent in that slot instead.
                    OutlinedTextField(value = notes, onValueChange = { notes = it }, modifier = Modifier.fillMaxWidth(),
                        label = { Text(LocaleHelper.t("generic_notes")) }, shape = RoundedCornerShape(14.dp),
                        colors = fieldColors(), maxLines = 5)
                    // Tags are typed as one comma-separated string, which parseTags splits only
                    // when Save is pressed.
                    OutlinedTextField(value = tags, onValueChange = { tags = it }, modifier = Modifier.fillMaxWidth(),
                        label = { Text(LocaleHelper.t("add_tags")) }, placeholder = { Text(LocaleHelper.t("add_tags_placeholder")) },
                        leadingIcon = { Icon(Icons.Default.Tag, null, tint = textDim) }, shape = RoundedCornerShape(14.dp),
                        colors = fieldColors(), singleLine = true)
                }
            }
            // Extra bottom space so the last field can scroll clear of the screen edge.
            Spacer(Modifier.height(32.dp))
        }
    }
    // Generating overwrites the password field and closes the dialog in one callback. Cancelling
    // leaves the password unchanged but keeps any length or symbol changes.
    if (showGenerator) {
        PasswordGeneratorDialog(currentLength = generatedLength, includeSymbols = includeSymbols,
            onLengthChange = { generatedLength = it }, onSymbolsChange = { includeSymbols = it },
            onGenerate = { password = passwordGenerator(generatedLength, includeSymbols); showGenerator = false },
            onDismiss = { showGenerator = false })
    }
}

/**
 * A text field that keeps only digit characters. Every edit is filtered before it reaches the
 * caller, so pasting "12/25" yields "1225". It has no length limit, and its colours repeat those
 * of fieldColors.
 */
@Composable
internal fun NumericField(value: String, label: String, onValueChange: (String) -> Unit, modifier: Modifier = Modifier) {
    OutlinedTextField(value = value, onValueChange = { onValueChange(it.filter { c -> c.isDigit() }) },
        modifier = modifier, label = { Text(label) }, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
        singleLine = true, shape = RoundedCornerShape(14.dp),
        colors = OutlinedTextFieldDefaults.colors(
            focusedContainerColor = surfaceCard.copy(alpha = 0.4f), unfocusedContainerColor = surfaceCard.copy(alpha = 0.4f),
            cursorColor = arkAcid, focusedBorderColor = arkAcid, unfocusedBorderColor = outline,
            focusedLabelColor = arkAcid))
}

/**
 * Shared outlined-field colours for this screen: a translucent card-coloured container, with
 * cursor, focused border and focused label in the accent colour.
 */
@Composable
internal fun fieldColors(): TextFieldColors = OutlinedTextFieldDefaults.colors(
    focusedContainerColor = surfaceCard.copy(alpha = 0.4f), unfocusedContainerColor = surfaceCard.copy(alpha = 0.4f),
    cursorColor = arkAcid, focusedBorderColor = arkAcid, unfocusedBorderColor = outline,
    focusedLabelColor = arkAcid)

/**
 * Splits on commas, trims each piece and drops empty ones. For example, " a, ,b ," gives ["a",
 * "b"], and an empty string gives an empty list.
 */
private fun parseTags(tagsStr: String): List<String> =
    tagsStr.split(",").map { it.trim() }.filter { it.isNotEmpty() }

/**
 * Lists a "no folder" row with id 0 and then one row per folder. The row whose id equals
 * currentFolderId is highlighted. Choosing a row calls onSelect with the folder's id and name; the
 * dialog does not close itself.
 */
@Composable
fun FolderPickerDialog(folders: List<FolderEntity>, currentFolderId: Int, onSelect: (Int, String) -> Unit, onDismiss: () -> Unit) {
    // Dismissing, or pressing the close button, calls onDismiss without changing the selection.
    AlertDialog(onDismissRequest = onDismiss,
        icon = { Icon(Icons.Default.Folder, null, tint = arkAcid) },
        title = { Text(LocaleHelper.t("add_move_to"), color = textPrimary) },
        text = { Column {
            // No-folder option
            Surface(onClick = { onSelect(0, LocaleHelper.tSync("add_no_folder")) }, shape = RoundedCornerShape(8.dp),
                color = if (currentFolderId == 0) arkAcid.copy(alpha = 0.1f) else Color.Transparent) {
                // The no-folder row reports id 0 with its localized label as the name, and that
                // label is then shown on the folder button.
                Row(modifier = Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Default.Inbox, LocaleHelper.tSync("add_no_folder"), tint = textDim, modifier = Modifier.size(18.dp))
                    Spacer(Modifier.width(8.dp))
                    Text(LocaleHelper.tSync("add_no_folder"), color = if (currentFolderId == 0) arkAcid else textPrimary)
                }
            }
            // Folders appear in the order of the given list, with 4dp between rows.
            folders.forEach { folder ->
                Spacer(Modifier.height(4.dp))
                // The highlight and text colour both compare folder.id with currentFolderId, so
                // the row matching the current selection stands out.
                Surface(onClick = { onSelect(folder.id, folder.name) }, shape = RoundedCornerShape(8.dp),
                    color = if (currentFolderId == folder.id) arkAcid.copy(alpha = 0.1f) else Color.Transparent) {
                    Row(modifier = Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                        Icon(Icons.Default.Folder, null, tint = arkAcid, modifier = Modifier.size(18.dp))
                        Spacer(Modifier.width(8.dp))
                        Text(folder.name, color = if (currentFolderId == folder.id) arkAcid else textPrimary)
                    }
                }
            }
        } },
        confirmButton = { TextButton(onClick = onDismiss) { Text(LocaleHelper.t("generic_close"), color = arkAcid) } },
        containerColor = surfaceCard)
}

/**
 * Stateless generator options: the caller owns the length and symbols values and updates them
 * through onLengthChange and onSymbolsChange. onGenerate takes no arguments, so the caller must
 * read its own current values when generating.
 */
@Composable
fun PasswordGeneratorDialog(currentLength: Int, includeSymbols: Boolean, onLengthChange: (Int) -> Unit,
    onSymbolsChange: (Boolean) -> Unit, onGenerate: () -> Unit, onDismiss: () -> Unit) {
    AlertDialog(onDismissRequest = onDismiss,
        icon = { Icon(Icons.Default.AutoFixHigh, null, tint = arkAcid) },
        title = { Text(LocaleHelper.t("gen_title"), color = textPrimary) },
        text = { Column {
            // The length text comes from the same currentLength the slider shows, so both update
            // together on each recomposition.
            Text(LocaleHelper.t("gen_length", "n" to currentLength), color = textPrimary)
            // The slider reports floats in 8 to 64, and toInt truncates them: 20.7 becomes 20. The
            // value shown on the next recomposition is the truncated integer.
            Slider(value = currentLength.toFloat(), onValueChange = { onLengthChange(it.toInt()) },
                valueRange = 8f..64f, colors = SliderDefaults.colors(thumbColor = arkAcid, activeTrackColor = arkAcid))
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                // The checkbox reports each change straight to the caller. Its checked state only
                // changes once the caller passes a new includeSymbols.
                Checkbox(checked = includeSymbols, onCheckedChange = onSymbolsChange,
                    colors = CheckboxDefaults.colors(checkedColor = arkAcid))
                Text(LocaleHelper.t("gen_symbols"), color = textPrimary)
            }
        } },
        confirmButton = { TextButton(onClick = onGenerate) { Text(LocaleHelper.t("gen_title"), color = arkAcid) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text(LocaleHelper.t("generic_cancel"), color = textDim) } },
        containerColor = surfaceCard)
}
