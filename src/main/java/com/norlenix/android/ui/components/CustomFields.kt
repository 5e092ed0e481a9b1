/*
 * Two composables for an entry's user-defined fields: a read-only list for the detail view and an
 * editor for the add form. The display sends each field to SecureInfoField or InfoField by its
 * type and passes the value back through onCopy. The editor keeps no state of its own. Every
 * change builds a new list from the fields it was given and hands it to onUpdate, so the caller
 * must store that list and pass it back in before the edit shows.
 */
package com.norlenix.android.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.norlenix.android.model.CustomFieldDef
import com.norlenix.android.ui.theme.ArkAcid
import com.norlenix.android.ui.theme.Outline
import com.norlenix.android.ui.theme.Red
import com.norlenix.android.ui.theme.SurfaceCard
import com.norlenix.android.ui.theme.TextDim
import com.norlenix.android.util.LocaleHelper

/** An entry's custom fields on the detail screen; password-type fields are masked. Tapping one copies its value. */
@Composable
fun CustomFieldsDisplay(fields: List<CustomFieldDef>, onCopy: (String) -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        fields.forEach { field ->
            if (field.fieldType.equals(CustomFieldDef.TYPE_PASSWORD, ignoreCase = true)) {
                // Any casing of TYPE_PASSWORD is masked. The mask is always eight dots, whatever
                // the length of the value, and a tap still hands the real value to onCopy.
                SecureInfoField(field.name, field.value, "••••••••") { onCopy(field.value) }
            } else {
                InfoField(field.name, field.value) { onCopy(field.value) }
            }
        }
    }
}

/**
 * Editable name/value rows of the add form. Every edit, add or removal hands a new list to
 * onUpdate; the list passed in is never changed.
 */
@Composable
fun CustomFieldsSection(fields: List<CustomFieldDef>, onUpdate: (List<CustomFieldDef>) -> Unit) {
    // All text fields in every row share one colour set. The container is SurfaceCard at 40% alpha
    // both when focused and when not, so the fill does not change on focus.
    val colors = OutlinedTextFieldDefaults.colors(
        focusedContainerColor = SurfaceCard.copy(alpha = 0.4f), unfocusedContainerColor = SurfaceCard.copy(alpha = 0.4f),
        cursorColor = ArkAcid, focusedBorderColor = ArkAcid, unfocusedBorderColor = Outline, focusedLabelColor = ArkAcid
    )
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(containerColor = SurfaceCard.copy(alpha = 0.7f)),
        elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)
    ) {
        Column(modifier = Modifier.padding(16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(LocaleHelper.t("custom_fields_title"), color = TextDim, style = MaterialTheme.typography.labelSmall, modifier = Modifier.weight(1f))
                // Appends a CustomFieldDef with all its defaults at the end, so two fields become
                // three.
                IconButton(onClick = { onUpdate(fields + CustomFieldDef()) }) {
                    Icon(Icons.Filled.Add, LocaleHelper.t("custom_field_add"), tint = ArkAcid)
                }
            }
            // Rows are found by their position in the list, not by an id. Each callback uses the
            // index and field captured in this composition.
            fields.forEachIndexed { index, field ->
                Spacer(Modifier.height(8.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    OutlinedTextField(
                        value = field.name,
                        onValueChange = { v -> onUpdate(fields.toMutableList().also { it[index] = field.copy(name = v) }) },
                        label = { Text(LocaleHelper.t("custom_field_name")) },
                        modifier = Modifier.weight(1f), shape = RoundedCornerShape(14.dp), colors = colors, singleLine = true
                    )
                    OutlinedTextField(
                        value = field.value,
                        onValueChange = { v -> onUpdate(fields.toMutableList().also { it[index] = field.copy(value = v) }) },
                        label = { Text(LocaleHelper.t("custom_field_value")) },
                        modifier = Modifier.weight(1f), shape = RoundedCornerShape(14.dp), colors = colors, singleLine = true
                    )
                    // Drops the row at index, and every later row moves down one place: removing
                    // index 0 from [A, B, C] gives [B, C].
                    IconButton(onClick = { onUpdate(fields.filterIndexed { i, _ -> i != index }) }) {
                        Icon(Icons.Filled.Delete, LocaleHelper.t("custom_field_remove"), tint = Red)
                    }
                }
            }
        }
    }
}
