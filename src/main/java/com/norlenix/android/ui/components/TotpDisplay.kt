/*
 * Shows a live time-based one-time code. rememberTotpCode keeps a clock state that a coroutine
 * updates at each whole second. It recomputes the code through TotpGenerator whenever the secret
 * or that clock changes, and it works out the seconds left in the current 30-second step.
 * TotpDisplay draws an error text when the generator returns null; otherwise it draws the grouped
 * code with a countdown ring.
 */
package com.norlenix.android.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.norlenix.android.crypto.TotpGenerator
import com.norlenix.android.ui.theme.ArkAcid
import com.norlenix.android.ui.theme.Outline
import com.norlenix.android.ui.theme.Red
import com.norlenix.android.ui.theme.SurfaceCard
import com.norlenix.android.ui.theme.TextDim
import com.norlenix.android.util.LocaleHelper
import kotlinx.coroutines.delay

/**
 * The current code for secret (null when the secret is not valid) and the seconds left in its
 * 30-second step. Both are read again on every full second.
 */
@Composable
internal fun rememberTotpCode(secret: String): Pair<String?, Int> {
    var now by remember { mutableLongStateOf(System.currentTimeMillis()) }
    // The Unit key starts the loop once. The loop runs until the composable leaves composition,
    // which cancels it.
    LaunchedEffect(Unit) {
        while (true) {
            // Sleeps until the next whole-second boundary rather than a flat 1000 ms, so the ticks
            // stay aligned: at 12345 ms it waits 655 ms.
            delay(1000 - System.currentTimeMillis() % 1000)
            now = System.currentTimeMillis()
        }
    }
    // Because the key includes now, the generator runs on every tick, once a second, even while
    // the step stays the same.
    val code = remember(secret, now) { TotpGenerator.generateCode(secret) }
    // At now = 61000 ms, 61 % 30 = 1, so 29 seconds remain. The value runs from 30 down to 1 and
    // never reaches 0.
    return code to (30 - (now / 1000 % 30)).toInt()
}

/** Live TOTP code of an entry with a ring that empties as the 30-second step runs out. */
@Composable
fun TotpDisplay(secret: String) {
    val (code, remaining) = rememberTotpCode(secret)
    Surface(shape = RoundedCornerShape(14.dp), color = SurfaceCard.copy(alpha = 0.7f), modifier = Modifier.fillMaxWidth()) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            // This error text takes the place of both the code and the ring.
            if (code == null) {
                Text(LocaleHelper.t("totp_invalid"), color = Red, style = MaterialTheme.typography.bodyMedium)
            } else {
                // "123456" shows as "123 456".
                Text(
                    code.chunked(3).joinToString(" "),
                    color = ArkAcid,
                    style = MaterialTheme.typography.headlineSmall,
                    fontFamily = FontFamily.Monospace,
                    fontWeight = FontWeight.Bold
                )
                Box(contentAlignment = Alignment.Center, modifier = Modifier.size(36.dp)) {
                    // Progress is remaining / 30: a full ring at 30 s and one thirtieth of it at 1
                    // s. The ring turns red for the last five seconds.
                    CircularProgressIndicator(
                        progress = { remaining / 30f },
                        modifier = Modifier.size(36.dp),
                        color = if (remaining <= 5) Red else ArkAcid,
                        trackColor = Outline,
                        strokeWidth = 3.dp
                    )
                    // The count of seconds sits centred inside the 36 dp ring.
                    Text("$remaining", color = TextDim, style = MaterialTheme.typography.labelSmall)
                }
            }
        }
    }
}
