/*
 * Shows a static about page: an accent-tinted fingerprint badge, the app name and the installed
 * version, centred in a column under a top bar whose back button calls onBack. The version is
 * looked up once from the package manager and held by remember. Every label except the app name
 * comes from LocaleHelper.
 */
package com.norlenix.android.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Fingerprint
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.norlenix.android.ui.theme.ArkAcid
import com.norlenix.android.ui.theme.BgDeep
import com.norlenix.android.ui.theme.BgMain
import com.norlenix.android.ui.theme.TextBright
import com.norlenix.android.ui.theme.TextDim
import com.norlenix.android.ui.theme.TextPrimary
import com.norlenix.android.util.LocaleHelper

/** The app's name and installed version, with a back action. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AboutScreen(onBack: () -> Unit) {
    // The local context supplies both the package manager and the package name for the version
    // lookup below.
    val context = LocalContext.current
    // The version comes from the installed package, since the build makes no BuildConfig.
    val version = remember { context.packageManager.getPackageInfo(context.packageName, 0).versionName.orEmpty() }
    // The scaffold's inner padding is applied before the extra 24 dp, so the column starts below
    // the top bar.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(LocaleHelper.t("about_title"), color = TextPrimary) },
                navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, LocaleHelper.t("about_back"), tint = TextDim) } },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = BgDeep)
            )
        },
        containerColor = BgMain
    ) { padding ->
        Column(
            modifier = Modifier.fillMaxSize().padding(padding).padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // An 88 dp rounded square, filled with the accent at 10% alpha, frames the 52 dp icon
            // drawn inside it.
            Surface(modifier = Modifier.size(88.dp), shape = RoundedCornerShape(28.dp), color = ArkAcid.copy(alpha = 0.10f)) {
                Box(contentAlignment = Alignment.Center) {
                    // The null content description marks the badge as decorative for accessibility
                    // services.
                    Icon(Icons.Filled.Fingerprint, null, tint = ArkAcid, modifier = Modifier.size(52.dp))
                }
            }
            Text("norleNix", color = TextBright, style = MaterialTheme.typography.headlineLarge, fontWeight = FontWeight.Bold)
            // The translated label and the version are joined by one space. A package with no
            // versionName shows the label followed by that space alone.
            Text("${LocaleHelper.t("about_version")} $version", color = TextDim, style = MaterialTheme.typography.bodyMedium)
        }
    }
}
