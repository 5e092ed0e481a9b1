/*
 * Shows a Compose screen for entering a Nextcloud server address, username and password, with a
 * button that starts a sync. The screen keeps all its state in remembered holders and passes them
 * to NextcloudConfigColumnContent, which gets the same saved flag and status line that this screen
 * reads. The sync button appears only while the saved flag is true. Pressing it sets a status text
 * and hands onSync a callback that clears that text.
 */
package com.norlenix.android.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norlenix.android.ui.theme.ArkAcid
import com.norlenix.android.ui.theme.ArkInk
import com.norlenix.android.ui.theme.ArkWarm
import com.norlenix.android.ui.theme.BgDeep
import com.norlenix.android.ui.theme.BgMain
import com.norlenix.android.ui.theme.SurfaceCard
import com.norlenix.android.ui.theme.TextBright
import com.norlenix.android.ui.theme.TextDim
import com.norlenix.android.util.LocaleHelper
import com.norlenix.android.util.NextcloudSync

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun NextcloudConfigScreen(onBack: () -> Unit, onSync: ((String) -> Unit) -> Unit) {
    // The context is used both to read whether a config is already stored and by the card content
    // below.
    val context = LocalContext.current
    // The fields start empty each time the screen opens. Plain remember keeps them across
    // recomposition but not across a configuration change such as rotation.
    val serverUrl = remember { mutableStateOf("") }
    val username = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    // Starts from the stored config, so reopening the screen shows the delete button and the sync
    // button even though the fields below start empty.
    val saved = remember { mutableStateOf(NextcloudSync.isConfigured(context)) }
    // An empty string means no status line is in progress.
    val syncStatus = remember { mutableStateOf("") }

    // The Scaffold's inner padding is applied before the 20dp inset, so the content starts below
    // the top bar. Scrolling is added after both paddings, so the insets stay fixed while the
    // content moves.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("nextcloud", color = ArkWarm, fontFamily = FontFamily.Monospace, fontSize = 14.sp) },
                navigationIcon = {
                    IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back", tint = TextBright) }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = BgDeep)
            )
        },
        containerColor = BgMain
    ) { padding ->
        Column(
            modifier = Modifier.fillMaxSize().padding(padding)
                .padding(20.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Text(LocaleHelper.t("nextcloud_sync"), color = TextBright, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)

            Card(
                shape = RoundedCornerShape(14.dp),
                colors = CardDefaults.cardColors(containerColor = SurfaceCard.copy(alpha = 0.7f)),
                elevation = CardDefaults.cardElevation(2.dp)
            ) {
                // The holders themselves are passed, not their current values, so the content can
                // both read and change the fields, the saved flag and the status that this screen
                // uses.
                NextcloudConfigColumnContent(serverUrl, username, password, context, saved, syncStatus)
            }

            // Sync button
            if (saved.value) {
                // The syncing text is set before onSync is called, so it shows at once. The lambda
                // handed to onSync ignores the String it is given and only resets the status to
                // empty.
                Button(
                    // The sync reports its result as a message; its end clears the status line.
                    onClick = { syncStatus.value = LocaleHelper.tSync("nextcloud_syncing"); onSync { syncStatus.value = "" } },
                    modifier = Modifier.fillMaxWidth(),
                    colors = ButtonDefaults.buttonColors(containerColor = ArkAcid, contentColor = ArkInk)
                ) { Text(LocaleHelper.t("sync_now"), fontFamily = FontFamily.Monospace, fontSize = 13.sp) }
            }

            // This leaves blank room at the end of the scrolling column, so the last control does
            // not sit flush against the bottom edge.
            Spacer(Modifier.height(32.dp))
        }
    }
}
