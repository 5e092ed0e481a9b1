/*
 * Draws one entry as a tappable card row. The leading circle shows the favicon already cached for
 * the entry's URL host, or else an icon picked from the entry type. Beside it, the name and, when
 * present, the login are each cut to one line. A tap anywhere on the row calls onClick, and
 * nothing here changes the entry or the cache.
 */
package com.norlenix.android.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Badge
import androidx.compose.material.icons.filled.CreditCard
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Key
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.norlenix.android.model.Entry
import com.norlenix.android.ui.theme.ArkAcid
import com.norlenix.android.ui.theme.SurfaceCard
import com.norlenix.android.ui.theme.TextDim
import com.norlenix.android.ui.theme.TextPrimary
import com.norlenix.android.util.FaviconCache

/** One row of the entry list: the cached favicon (or a type icon), the name and the login. */
@Composable
fun EntryListItem(entry: Entry, onClick: () -> Unit) {
    // The favicon lookup below is keyed only on entry.url, so a favicon that reaches the cache
    // later shows only after the URL changes or the row leaves and re-enters composition.
    val context = LocalContext.current
    // Only the cache is read here; the list never starts a download.
    val favicon = remember(entry.url) { FaviconCache.cachedBitmap(context, FaviconCache.hostOf(entry.url)) }
    // The type is lowercased before matching, so "Card" and "CARD" both get the card icon. Any
    // other value, including an empty type, falls back to the key icon.
    val typeIcon = when (entry.type.lowercase()) {
        "card" -> Icons.Filled.CreditCard
        "identity" -> Icons.Filled.Badge
        "note" -> Icons.Filled.Description
        else -> Icons.Filled.Key
    }
    Surface(
        onClick = onClick,
        shape = RoundedCornerShape(14.dp),
        color = SurfaceCard.copy(alpha = 0.7f),
        modifier = Modifier.fillMaxWidth()
    ) {
        Row(modifier = Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            // The circle turns white behind a favicon and uses the faint accent tint behind the
            // fallback type icon.
            Surface(
                modifier = Modifier.size(40.dp),
                shape = CircleShape,
                color = if (favicon != null) Color.White else ArkAcid.copy(alpha = 0.12f)
            ) {
                Box(contentAlignment = Alignment.Center) {
                    if (favicon != null) {
                        // The bitmap is scaled to 26 dp and clipped to small rounded corners
                        // inside the 40 dp circle. Its null description leaves it out of
                        // accessibility.
                        Image(favicon.asImageBitmap(), null, Modifier.size(26.dp).clip(RoundedCornerShape(4.dp)))
                    } else {
                        Icon(typeIcon, null, tint = ArkAcid, modifier = Modifier.size(20.dp))
                    }
                }
            }
            Spacer(Modifier.width(12.dp))
            // Weight 1 gives the text column all the width left after the icon and spacer, so a
            // long name ends in an ellipsis instead of widening the row.
            Column(modifier = Modifier.weight(1f)) {
                Text(entry.name, color = TextPrimary, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // An entry with an empty login shows only its name line.
                if (entry.login.isNotEmpty()) {
                    Text(entry.login, color = TextDim, style = MaterialTheme.typography.bodySmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
            }
        }
    }
}
