/*
 * Two summary chips in one row: the total number of entries with a lock icon in the accent colour,
 * and the number of weak entries with a warning icon. Both chips draw through the private
 * StatChip, which uses one tint for both its icon and its text. The counts arrive as plain
 * numbers; nothing here counts entries.
 */
package com.norlenix.android.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import com.norlenix.android.ui.theme.ArkAcid
import com.norlenix.android.ui.theme.Red
import com.norlenix.android.ui.theme.SurfaceCard
import com.norlenix.android.ui.theme.TextDim
import com.norlenix.android.util.LocaleHelper

/** Counts above the entry list: all entries, and the weak ones (red when there are any). */
@Composable
fun VaultStatsRow(total: Int, weak: Int) {
    // The chips sit left to right, 8 dp apart, inside 16 dp of side padding.
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // The text is the number, a space, then the localized label; 12 entries read as "12 "
        // followed by the main_passwords_count string.
        StatChip(Icons.Filled.Lock, "$total ${LocaleHelper.t("main_passwords_count")}", ArkAcid)
        // A weak count of 0 shows dimmed, and any count above zero turns both the icon and the
        // text red.
        StatChip(Icons.Filled.Warning, "$weak ${LocaleHelper.t("main_weak")}", if (weak > 0) Red else TextDim)
    }
}

/**
 * A pill whose icon and text share one tint, 6 dp apart. The icon has no content description, so
 * the text alone states the count.
 */
@Composable
private fun StatChip(icon: ImageVector, text: String, tint: Color) {
    Surface(shape = RoundedCornerShape(12.dp), color = SurfaceCard.copy(alpha = 0.7f)) {
        Row(
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            Icon(icon, null, tint = tint, modifier = Modifier.size(16.dp))
            Text(text, color = tint, style = MaterialTheme.typography.labelMedium)
        }
    }
}
