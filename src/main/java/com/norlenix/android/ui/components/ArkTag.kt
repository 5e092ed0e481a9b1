/*
 * Draws one tag string as a rounded pill: accent-coloured text on the same accent at 12% opacity,
 * in the label-medium type style.
 */
package com.norlenix.android.ui.components

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.norlenix.android.ui.theme.ArkAcid

/** One tag of an entry as a small accent pill. */
@Composable
fun ArkTag(tag: String) {
    Surface(shape = RoundedCornerShape(8.dp), color = ArkAcid.copy(alpha = 0.12f)) {
        // The padding sits on the Text inside the Surface, so the pill grows with the length of
        // the tag.
        Text(
            text = tag,
            color = ArkAcid,
            style = MaterialTheme.typography.labelMedium,
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp)
        )
    }
}
