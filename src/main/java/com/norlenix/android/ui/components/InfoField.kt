/*
 * Labelled read-only value cards for the detail screen. InfoField and SecureInfoField both draw
 * through the private FieldCard, which makes the whole card clickable and keeps a slot at its
 * right edge. The plain field leaves that slot empty, and the secure one puts an eye toggle there.
 * The reveal state lives only in the secure field's composition, so the value starts hidden each
 * time the field is composed anew.
 */
package com.norlenix.android.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.norlenix.android.ui.theme.SurfaceCard
import com.norlenix.android.ui.theme.TextDim
import com.norlenix.android.ui.theme.TextPrimary
import com.norlenix.android.util.LocaleHelper

/** A labelled value in a card; tapping it runs onClick (the detail screen copies the value). */
@Composable
fun InfoField(label: String, value: String, onClick: () -> Unit) {
    // The empty trailing lambda puts nothing after the text column, so the column fills the row.
    FieldCard(label, value, onClick) {}
}

/**
 * Like [InfoField], but the value shows as masked until the eye button reveals it. Tapping the
 * field still runs onClick with the value hidden.
 */
@Composable
fun SecureInfoField(label: String, value: String, masked: String, onClick: () -> Unit) {
    // remember holds this flag only while the field stays in composition. The flag is not saved,
    // so it goes back to false when the field is composed again.
    var revealed by remember { mutableStateOf(false) }
    // Only the text shown changes between the two states; onClick is the same in both.
    FieldCard(label, if (revealed) value else masked, onClick) {
        // The content description names what a tap will do: hide while the value is revealed, show
        // while it is masked.
        IconButton(onClick = { revealed = !revealed }) {
            Icon(
                if (revealed) Icons.Filled.Visibility else Icons.Filled.VisibilityOff,
                if (revealed) LocaleHelper.t("login_hide_password") else LocaleHelper.t("login_show_password"),
                tint = TextDim
            )
        }
    }
}

/**
 * Shared card body: the label sits over the value on the left and takes all spare width through
 * weight, and the trailing content sits at the right edge.
 */
@Composable
private fun FieldCard(label: String, value: String, onClick: () -> Unit, trailing: @Composable () -> Unit) {
    Surface(
        shape = RoundedCornerShape(14.dp),
        color = SurfaceCard.copy(alpha = 0.7f),
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick)
    ) {
        Row(modifier = Modifier.padding(start = 16.dp, top = 12.dp, bottom = 12.dp, end = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f)) {
                Text(label, style = MaterialTheme.typography.labelSmall, color = TextDim)
                Spacer(Modifier.height(4.dp))
                Text(value, style = MaterialTheme.typography.bodyLarge, color = TextPrimary)
            }
            trailing()
        }
    }
}
