/*
 * Full-screen placeholder for a list with nothing to show: an icon in a tinted circle, a bold
 * title and a dimmer subtitle, stacked and centred both ways, with an optional action button. The
 * caller supplies every text; nothing here looks up localized strings.
 */
package com.norlenix.android.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.norlenix.android.ui.theme.ArkAcid
import com.norlenix.android.ui.theme.ArkInk
import com.norlenix.android.ui.theme.TextDim
import com.norlenix.android.ui.theme.TextPrimary

/** Centred placeholder for an empty list; the button shows only when both actionText and onAction are given. */
@Composable
fun EmptyStateView(icon: ImageVector, title: String, subtitle: String, actionText: String?, onAction: (() -> Unit)?) {
    // spacedBy with CenterVertically puts 12 dp between the children and centres the whole group
    // inside the area left by the 32 dp padding.
    Column(
        modifier = Modifier.fillMaxSize().padding(32.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // An 80 dp circle at 10% accent alpha around a 40 dp icon leaves a 20 dp ring on every
        // side. The icon has no content description, so only the title and subtitle carry meaning.
        Surface(modifier = Modifier.size(80.dp), shape = CircleShape, color = ArkAcid.copy(alpha = 0.10f)) {
            Box(contentAlignment = Alignment.Center) {
                Icon(icon, null, tint = ArkAcid, modifier = Modifier.size(40.dp))
            }
        }
        Text(title, color = TextPrimary, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
        Text(subtitle, color = TextDim, style = MaterialTheme.typography.bodyMedium, textAlign = TextAlign.Center)
        // Both values must be non-null. Passing only one of them hides the button, and the check
        // makes onAction non-null for onClick.
        if (actionText != null && onAction != null) {
            Button(
                onClick = onAction,
                shape = RoundedCornerShape(14.dp),
                colors = ButtonDefaults.buttonColors(containerColor = ArkAcid, contentColor = ArkInk)
            ) { Text(actionText) }
        }
    }
}
