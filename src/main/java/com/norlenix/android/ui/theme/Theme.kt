/*
 * Defines the app's palette as top-level Color constants, exposes some of them again under
 * lowercase names, and builds one fixed dark and one fixed light Material 3 color scheme from
 * them. NorleNixTheme picks a scheme from its darkTheme and dynamicColor flags and the running SDK
 * level, then hands it to MaterialTheme. Composables inside it read colors through
 * MaterialTheme.colorScheme, while screens can also use the constants directly.
 */
package com.norlenix.android.ui.theme

import android.os.Build
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext

// Paleta norleNix
val BgMain        = Color(0xFF1A1A2E)
val BgDeep        = Color(0xFF12121E)
val SurfaceCard   = Color(0xFF232340)
val SurfaceDim    = Color(0xFF1E1E38)
val Outline       = Color(0xFF2E2E4A)
val ArkAcid       = Color(0xFFC6F432)
val ArkAcidLight  = Color(0xFFD4FB45)
val ArkInk        = Color(0xFF0A0A0E)
val NcBlue        = Color(0xFF0082C9)
val NcBlueDim     = Color(0xFF0069A0)
val TextPrimary   = Color(0xFFDFDFDF)
val TextDim       = Color(0xFF999999)
val TextBright    = Color(0xFFFFFFFF)
val Red           = Color(0xFFE0533B)
val Green         = Color(0xFF3DD68C)
/**
 * ArkWarm and GlassBorder are not separate values: they hold the same Color as ArkAcidLight and
 * Outline, so editing those two changes these as well.
 */
val ArkWarm       = ArkAcidLight
val GlassBorder   = Outline

// Lowercase names the screens import; JvmName keeps their getters apart from the PascalCase ones
@get:JvmName("arkAcidAlias") val arkAcid: Color get() = ArkAcid
@get:JvmName("arkInkAlias") val arkInk: Color get() = ArkInk
@get:JvmName("bgDeepAlias") val bgDeep: Color get() = BgDeep
@get:JvmName("bgMainAlias") val bgMain: Color get() = BgMain
@get:JvmName("ncBlueAlias") val ncBlue: Color get() = NcBlue
@get:JvmName("outlineAlias") val outline: Color get() = Outline
@get:JvmName("redAlias") val red: Color get() = Red
@get:JvmName("surfaceCardAlias") val surfaceCard: Color get() = SurfaceCard
@get:JvmName("textBrightAlias") val textBright: Color get() = TextBright
@get:JvmName("textDimAlias") val textDim: Color get() = TextDim
@get:JvmName("textPrimaryAlias") val textPrimary: Color get() = TextPrimary
/**
 * Unlike the aliases above, textFaint has no PascalCase twin and so needs no JvmName. Its getter
 * builds a new Color from TextDim at half alpha on every read.
 */
val textFaint: Color get() = TextDim.copy(alpha = 0.5f)

/**
 * Each container color is its base color at 0.15 alpha, so it tints whatever lies beneath it
 * rather than covering it. Roles not named here keep darkColorScheme's default values.
 */
private val DarkColorScheme = darkColorScheme(
    primary = ArkAcid,
    onPrimary = ArkInk,
    primaryContainer = ArkAcid.copy(alpha = 0.15f),
    onPrimaryContainer = ArkAcidLight,
    secondary = NcBlue,
    onSecondary = TextBright,
    secondaryContainer = NcBlue.copy(alpha = 0.15f),
    onSecondaryContainer = Color(0xFF6ABCFE),
    tertiary = Green,
    onTertiary = ArkInk,
    tertiaryContainer = Green.copy(alpha = 0.15f),
    onTertiaryContainer = Green,
    background = BgMain,
    onBackground = TextPrimary,
    surface = SurfaceCard,
    onSurface = TextPrimary,
    surfaceVariant = SurfaceDim,
    onSurfaceVariant = TextDim,
    error = Red,
    onError = TextBright,
    errorContainer = Red.copy(alpha = 0.15f),
    onErrorContainer = Red,
    outline = Outline,
    outlineVariant = Color(0xFF2A3440),
)

/**
 * Shares secondary, tertiary and error with the dark scheme but uses its own opaque values for
 * primary, the containers and the surfaces. Roles left out, such as onSecondaryContainer and
 * tertiaryContainer, fall back to lightColorScheme's defaults.
 */
private val LightColorScheme = lightColorScheme(
    primary = Color(0xFF4D8718),
    onPrimary = Color.White,
    primaryContainer = Color(0xFFE8F5D0),
    onPrimaryContainer = Color(0xFF1A3A0A),
    secondary = NcBlue,
    onSecondary = TextBright,
    secondaryContainer = Color(0xFFD3E8FF),
    tertiary = Green,
    onTertiary = Color.White,
    background = Color(0xFFF4F6FA),
    onBackground = Color(0xFF0F131C),
    surface = Color.White,
    onSurface = Color(0xFF0F131C),
    surfaceVariant = Color(0xFFE8ECF2),
    onSurfaceVariant = Color(0xFF5A6A80),
    error = Red,
    onError = Color.White,
    errorContainer = Color(0xFFFFE5DD),
    onErrorContainer = Color(0xFF3A1512),
    outline = Color(0xFFD0D6E0),
    outlineVariant = Color(0xFFE0E6F0),
)

/**
 * dynamicColor defaults to false, so the fixed norleNix palettes apply unless a caller opts in.
 */
@Composable
fun NorleNixTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    dynamicColor: Boolean = false,
    content: @Composable () -> Unit
) {
    val colorScheme = when {
        // Dynamic schemes need API 31 (VERSION_CODES.S) or later. On older devices a true
        // dynamicColor is ignored and the fixed schemes below apply.
        dynamicColor && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S -> {
            // LocalContext is read only in this branch because the dynamic schemes take their
            // colors from the system through the context.
            val context = LocalContext.current
            if (darkTheme) dynamicDarkColorScheme(context) else dynamicLightColorScheme(context)
        }
        darkTheme -> DarkColorScheme
        else -> LightColorScheme
    }

    // Typography() supplies Material 3's default text styles, so this theme customizes only
    // colors.
    MaterialTheme(
        colorScheme = colorScheme,
        typography = Typography(),
        content = content
    )
}
