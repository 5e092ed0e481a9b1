/*
 * Renders the read-only detail view of one vault entry with Jetpack Compose. DetailScreen builds
 * the scaffold, top bar and delete dialog and prefers the entry observed from the view model over
 * the one it was given. It then hands that entry to DetailHeader for the icon circle and name, and
 * to TypeSpecificFields for the rows that depend on the entry's type. A single clipboard lambda is
 * shared with every copyable row. Deletion goes through a confirmation flag: the top-bar button
 * only opens the dialog, and only the dialog's confirm button calls onDelete.
 */
package com.norlenix.android.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Badge
import androidx.compose.material.icons.filled.CreditCard
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.norlenix.android.model.Entry
import com.norlenix.android.ui.components.ArkTag
import com.norlenix.android.ui.components.CustomFieldsDisplay
import com.norlenix.android.ui.components.InfoField
import com.norlenix.android.ui.components.SecureInfoField
import com.norlenix.android.ui.components.TotpDisplay
import com.norlenix.android.ui.theme.arkAcid
import com.norlenix.android.ui.theme.bgDeep
import com.norlenix.android.ui.theme.bgMain
import com.norlenix.android.ui.theme.ncBlue
import com.norlenix.android.ui.theme.red
import com.norlenix.android.ui.theme.surfaceCard
import com.norlenix.android.ui.theme.textDim
import com.norlenix.android.ui.theme.textPrimary
import com.norlenix.android.util.CardUtils
import com.norlenix.android.util.ClipboardCleaner
import com.norlenix.android.util.FaviconCache
import com.norlenix.android.util.LocaleHelper
import com.norlenix.android.util.SettingsPrefs

/**
 * Entry detail view -- shows all fields for the selected entry.
 * Type-aware layout: login, identity, card, or note.
 * Tapping a copyable field copies it to the clipboard (auto-clears after the configured delay).
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DetailScreen(
    entry: Entry,
    entryId: Int,
    viewModel: VaultViewModel,
    onBack: () -> Unit,
    onEdit: (Entry) -> Unit,
    onDelete: (Entry) -> Unit
) {
    // The context is needed both for clipboard access and for reading the configured auto-clear
    // delay.
    val context = LocalContext.current
    // The lambda is remembered per context, so every child gets the same instance across
    // recompositions. The delay setting is read inside the lambda at each copy, so a changed
    // setting applies to the next copy without recomposing. For example, a stored value of 15
    // seconds becomes 15 * 1000L = 15000 ms, computed as a Long.
    val copyToClipboard = remember(context) {
        { text: String ->
            ClipboardCleaner.copyWithAutoClear(
                context = context,
                text = text,
                delayMs = (SettingsPrefs.getClipboardSeconds(context)) * 1000L
            )
        }
    }
    // This is plain remember, not rememberSaveable, so an open dialog is dropped if the activity
    // is recreated.
    var showDeleteConfirm by remember { mutableStateOf(false) }

    // Observe the stored entry so edits show up live; fall back to the passed entry until it emits.
    val entryFlow = remember(entryId) { viewModel.getEntryFlow(entryId) }
    // Any null value falls back to the argument passed in, whether it is the initial value before
    // the first emission or a null emitted by the flow. That keeps every read below non-null. The
    // flow is remembered per entryId, so recomposition does not create a new subscription.
    val currentEntry = entryFlow.collectAsState(initial = null).value ?: entry

    // Everything inside reads currentEntry, never entry, so a live update redraws the header, the
    // fields, the tags and the footer together.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(LocaleHelper.t("detail_title")) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(
                            Icons.AutoMirrored.Filled.ArrowBack,
                            contentDescription = LocaleHelper.t("detail_back"),
                            tint = textPrimary
                        )
                    }
                },
                actions = {
                    IconButton(onClick = { onEdit(currentEntry) }) {
                        // The editor receives currentEntry, the latest observed version, so it
                        // starts from exactly what is on screen rather than the stale navigation
                        // argument.
                        Icon(
                            Icons.Filled.Edit,
                            contentDescription = LocaleHelper.t("detail_edit"),
                            tint = arkAcid
                        )
                    }
                    IconButton(onClick = { showDeleteConfirm = true }) {
                        // Only sets the flag; nothing is deleted until the dialog below is
                        // confirmed.
                        Icon(
                            Icons.Filled.Delete,
                            contentDescription = LocaleHelper.t("detail_delete"),
                            tint = red
                        )
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = bgDeep
                )
            )
        },
        containerColor = bgMain
    ) { paddingValues ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues)
                .verticalScroll(rememberScrollState())
                .padding(20.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // ── Header: icon + name + notes ──
            DetailHeader(currentEntry)
            // Separates the header block from the typed fields.
            Spacer(modifier = Modifier.height(28.dp))

            // ── Type-specific fields ──
            TypeSpecificFields(currentEntry, onCopy = copyToClipboard)

            Spacer(modifier = Modifier.height(12.dp))

            // ── Custom fields ──
            if (currentEntry.customFields.isNotEmpty()) {
                // The same copy lambda is reused, so custom-field copies follow the same
                // auto-clear delay as the built-in fields.
                CustomFieldsDisplay(
                    fields = currentEntry.customFields,
                    onCopy = copyToClipboard
                )
                // The spacer sits inside the check, so an entry without custom fields leaves no
                // extra gap.
                Spacer(modifier = Modifier.height(16.dp))
            }

            // ── Tags ──
            if (currentEntry.tags.isNotEmpty()) {
                // The label and the row below appear only when the entry has at least one tag.
                Text(
                    text = LocaleHelper.t("detail_tags"),
                    style = MaterialTheme.typography.labelSmall,
                    color = textDim
                )
                Spacer(modifier = Modifier.height(8.dp))
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // Tags are drawn in list order, one ArkTag each, 8 dp apart.
                    currentEntry.tags.forEach { tag ->
                        ArkTag(tag = tag)
                    }
                }
                Spacer(modifier = Modifier.height(12.dp))
            }

            // ── Last-changed footer ──
            if (currentEntry.changed != "-") {
                // A changed value of exactly "-" hides this footer. Any other string, including an
                // empty one, is shown through the "date" placeholder of the localized text.
                Text(
                    text = LocaleHelper.t("detail_last_change", "date" to currentEntry.changed),
                    style = MaterialTheme.typography.labelSmall,
                    color = textDim
                )
            }

            // The bottom padding keeps the last row clear of the scroll end.
            Spacer(modifier = Modifier.height(24.dp))
        }
    }

    // ── Delete confirmation dialog ──
    if (showDeleteConfirm) {
        // The dialog is composed outside the Scaffold whenever the flag is true. Dismissing it by
        // tapping outside or pressing back only clears the flag.
        AlertDialog(
            onDismissRequest = { showDeleteConfirm = false },
            confirmButton = {
                Button(
                    onClick = {
                        showDeleteConfirm = false
                        onDelete(currentEntry)
                    },
                    colors = ButtonDefaults.buttonColors(containerColor = red)
                ) {
                    // The flag is cleared before onDelete runs, so the dialog is already closed
                    // when the caller acts on the deletion.
                    Text(LocaleHelper.t("detail_delete_confirm_yes"), color = Color.White)
                }
            },
            dismissButton = {
                TextButton(onClick = { showDeleteConfirm = false }) {
                    // Cancel only closes the dialog; the entry is untouched.
                    Text(LocaleHelper.t("detail_delete_confirm_no"))
                }
            },
            icon = {
                Icon(Icons.Filled.Delete, contentDescription = null, tint = red)
            },
            title = { Text(LocaleHelper.t("detail_delete_confirm_title"), color = textPrimary) },
            text = {
                Text(
                    LocaleHelper.t("detail_delete_confirm", "name" to currentEntry.name),
                    color = textPrimary
                )
            },
            containerColor = surfaceCard
        )
    }
}

// ── Header ────────────────────────────────────────────

@Composable
private fun DetailHeader(entry: Entry) {
    // The type is lowercased, so "Card" and "CARD" both pick the card icon. Logins and unknown
    // types get null and fall back to the favicon or the initials.
    val typeIcon: ImageVector? = when (entry.type.lowercase()) {
        "card" -> Icons.Filled.CreditCard
        "identity" -> Icons.Filled.Badge
        "note" -> Icons.Filled.Description
        else -> null
    }

    // Async-load website favicon for the icon circle (entries with a URL).
    val context = LocalContext.current
    // Recomputed only when the URL changes. A null host skips both the cache lookup and the
    // network load below.
    val host = remember(entry.url) { FaviconCache.hostOf(entry.url) }
    // Keyed on entry.url, so editing the URL resets the favicon instead of keeping the old site's
    // image.
    var favicon by remember(entry.url) {
        // Starting from the cached bitmap lets an already stored icon appear on the first frame,
        // before the effect runs.
        mutableStateOf(host?.let { FaviconCache.cachedBitmap(context, it) })
    }
    // Restarts whenever the host changes. The load runs only when there is a host and nothing came
    // from the cache. If the load returns null, the type icon or initials stay in place.
    LaunchedEffect(host) {
        if (host != null && favicon == null) favicon = FaviconCache.load(context, host)
    }

    // The icon circle and the name column sit side by side, vertically centred.
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        // Decides the circle's background color; the content branch below checks favicon again
        // itself.
        val showFavicon = favicon != null
        // Colored icon circle
        Surface(
            modifier = Modifier.size(64.dp),
            shape = CircleShape,
            color = when {
                // The favicon gets a white circle so transparent site icons stay visible.
                showFavicon -> Color.White
                // Both tints are low-alpha versions of the same colors used for the icon or text
                // drawn on top.
                typeIcon != null -> arkAcid.copy(alpha = 0.12f)
                else -> ncBlue.copy(alpha = 0.15f)
            }
        ) {
            Box(contentAlignment = Alignment.Center) {
                // Favicon beats the type icon, which beats initials. The initials are the first
                // two characters of the name in uppercase, so "bank" shows "BA" and an empty name
                // shows "?".
                when {
                    // The !! is needed because a delegated var cannot be smart-cast; the branch
                    // condition just above guarantees it is non-null here.
                    favicon != null -> Image(
                        bitmap = favicon!!.asImageBitmap(),
                        contentDescription = null,
                        modifier = Modifier
                            .size(40.dp)
                            .clip(RoundedCornerShape(6.dp)),
                        contentScale = ContentScale.Fit
                    )
                    // A 28 dp icon inside the 64 dp circle, tinted to match its background.
                    typeIcon != null -> Icon(
                        imageVector = typeIcon,
                        contentDescription = null,
                        modifier = Modifier.size(28.dp),
                        tint = arkAcid
                    )
                    else -> Text(
                        text = entry.name.take(2).uppercase().ifEmpty { "?" },
                        style = MaterialTheme.typography.headlineSmall,
                        color = ncBlue,
                        fontWeight = FontWeight.Bold,
                        textAlign = TextAlign.Center
                    )
                }
            }
        }

        // Gap between the icon circle and the text column.
        Spacer(modifier = Modifier.width(20.dp))

        Column(
            verticalArrangement = Arrangement.Top
        ) {
            // An empty name shows the localized placeholder instead of a blank heading.
            Text(
                text = entry.name.ifEmpty { LocaleHelper.t("detail_no_name") },
                style = MaterialTheme.typography.headlineSmall,
                color = textPrimary,
                fontWeight = FontWeight.Bold
            )
            // The spacer is inside the check, so an entry without notes gets no gap under the
            // name.
            if (entry.notes.isNotEmpty()) {
                Spacer(modifier = Modifier.height(4.dp))
                Text(
                    text = entry.notes,
                    style = MaterialTheme.typography.bodySmall,
                    color = textDim
                )
            }
        }
    }
}

// ── Type-specific field rendering ─────────────────────

@Composable
private fun TypeSpecificFields(entry: Entry, onCopy: (String) -> Unit) {
    // Matching is case-insensitive. Any type other than card, identity or note falls into the
    // login layout, including a blank type.
    val type = entry.type.lowercase()

    when (type) {
        "card" -> {
            // The return exits only this composable. A card-typed entry without card data shows no
            // typed rows, but DetailScreen still draws custom fields, tags and the footer.
            val card = entry.cardData ?: return
            // The visible value is grouped by formatCardNumber and the masked form comes from
            // CardUtils. Copying always uses the raw number, so the clipboard gets no added
            // spaces.
            SecureInfoField(
                label = LocaleHelper.t("detail_card_number"),
                value = formatCardNumber(card.cardNumber),
                masked = CardUtils.maskedNumber(card.cardNumber),
                onClick = { onCopy(card.cardNumber) }
            )
            Spacer(modifier = Modifier.height(12.dp))
            // The cardholder name is shown unmasked and is copyable.
            InfoField(
                label = LocaleHelper.t("detail_cardholder"),
                value = card.cardholderName,
                onClick = { onCopy(card.cardholderName) }
            )
            Spacer(modifier = Modifier.height(12.dp))
            // Month and year are joined with "/" exactly as stored, with no padding. The row has
            // an empty click handler, so it cannot be copied.
            InfoField(
                label = LocaleHelper.t("detail_expiry"),
                value = "${card.expiryMonth}/${card.expiryYear}",
                onClick = {}
            )
            Spacer(modifier = Modifier.height(12.dp))
            // The mask is always three bullets, whatever the CVV's real length. Unlike the PIN,
            // this row is shown even when the CVV is empty.
            SecureInfoField(
                label = LocaleHelper.t("detail_cvv"),
                value = card.cvv,
                masked = "•••",
                onClick = { onCopy(card.cvv) }
            )
            Spacer(modifier = Modifier.height(12.dp))
            // The PIN row and its spacer are drawn only when a PIN exists.
            if (card.pin.isNotEmpty()) {
                SecureInfoField(
                    label = LocaleHelper.t("detail_pin"),
                    value = card.pin,
                    masked = "****",
                    onClick = { onCopy(card.pin) }
                )
                Spacer(modifier = Modifier.height(12.dp))
            }
        }

        "identity" -> {
            // The same early return as the card branch, for identity entries without identity
            // data.
            val id = entry.identityData ?: return
            // First and last name are joined with one space. This row has no copy action.
            InfoField(
                label = LocaleHelper.t("detail_full_name"),
                value = "${id.firstName} ${id.lastName}",
                onClick = {}
            )
            Spacer(modifier = Modifier.height(12.dp))
            // Each identity row below is skipped when its value is empty, and its spacer is
            // skipped with it, so missing data leaves no gaps.
            if (id.email.isNotEmpty()) {
                InfoField(
                    label = LocaleHelper.t("detail_email"),
                    value = id.email,
                    onClick = { onCopy(id.email) }
                )
                Spacer(modifier = Modifier.height(12.dp))
            }
            if (id.phone.isNotEmpty()) {
                InfoField(
                    label = LocaleHelper.t("detail_phone"),
                    value = id.phone,
                    onClick = { onCopy(id.phone) }
                )
                Spacer(modifier = Modifier.height(12.dp))
            }
            if (id.address.isNotEmpty()) {
                InfoField(
                    label = LocaleHelper.t("detail_address"),
                    value = id.address,
                    onClick = { onCopy(id.address) }
                )
                Spacer(modifier = Modifier.height(12.dp))
            }
            if (id.city.isNotEmpty()) {
                // Only the city is checked; the zip code is appended after a comma either way.
                // Like the country row, it has no copy action.
                InfoField(
                    label = LocaleHelper.t("detail_city"),
                    value = "${id.city}, ${id.zipCode}",
                    onClick = {}
                )
                Spacer(modifier = Modifier.height(12.dp))
            }
            if (id.country.isNotEmpty()) {
                InfoField(
                    label = LocaleHelper.t("detail_country"),
                    value = id.country,
                    onClick = {}
                )
                Spacer(modifier = Modifier.height(12.dp))
            }
            if (id.passportNumber.isNotEmpty()) {
                // The passport number is shown unmasked but can be copied.
                InfoField(
                    label = LocaleHelper.t("detail_passport"),
                    value = id.passportNumber,
                    onClick = { onCopy(id.passportNumber) }
                )
                Spacer(modifier = Modifier.height(12.dp))
            }
        }

        "note" -> {
            // Note content is shown in its own card; an empty note shows nothing here.
            val note = entry.noteData ?: return
            if (note.content.isNotEmpty()) {
                // The card's background is surfaceCard at 70% opacity.
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(14.dp),
                    colors = CardDefaults.cardColors(
                        containerColor = surfaceCard.copy(alpha = 0.7f)
                    )
                ) {
                    Column(modifier = Modifier.padding(16.dp)) {
                        Text(
                            text = LocaleHelper.t("detail_note_content"),
                            style = MaterialTheme.typography.labelSmall,
                            color = textDim
                        )
                        Spacer(modifier = Modifier.height(8.dp))
                        Text(
                            text = note.content,
                            style = MaterialTheme.typography.bodyMedium,
                            color = textPrimary
                        )
                    }
                }
                Spacer(modifier = Modifier.height(12.dp))
            }
        }

        else -> {
            // Login — show username, password, TOTP, URL
            InfoField(
                label = LocaleHelper.t("detail_username"),
                value = entry.login,
                onClick = { onCopy(entry.login) }
            )
            Spacer(modifier = Modifier.height(12.dp))
            // The mask is always eight bullets, so the password length is never revealed.
            SecureInfoField(
                label = LocaleHelper.t("detail_password"),
                value = entry.password,
                masked = "••••••••",
                onClick = { onCopy(entry.password) }
            )
            Spacer(modifier = Modifier.height(12.dp))

            // The TOTP display appears only when a secret is stored and receives that secret
            // unchanged.
            if (entry.totpSecret.isNotEmpty()) {
                TotpDisplay(secret = entry.totpSecret)
                Spacer(modifier = Modifier.height(12.dp))
            }

            if (entry.url.isNotEmpty()) {
                InfoField(
                    label = LocaleHelper.t("detail_website"),
                    value = entry.url.removePrefix("https://").removePrefix("http://"),
                    onClick = { onCopy(entry.url) }
                )
                Spacer(modifier = Modifier.height(12.dp))
            }
        }
    }
}

/**
 * Format a card number into groups of 4 separated by spaces.
 * 4532015112830366 -> 4532 0151 1283 0366
 */
private fun formatCardNumber(number: String): String {
    // chunked keeps a shorter last group, so a 15-digit number such as 378282246310005 becomes
    // "3782 8224 6310 005", and an empty string stays empty.
    return number.chunked(4).joinToString(" ")
}
