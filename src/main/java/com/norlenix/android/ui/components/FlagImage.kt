/*
 * Turns a country code into a vector flag and draws it with rounded corners. The private lookup
 * lowercases the code and checks it against a fixed set of two-letter codes, each mapped to one
 * RalleLio flag vector; any other string gives null. FlagImage calls that lookup once on each
 * composition. When the lookup gives null it returns before creating anything, so unknown codes
 * leave no node in the layout. Otherwise it shows the vector clipped to a rounded rectangle. The
 * keypad data class in the same package holds a digit, an icon, or both, with no logic of its own.
 */
package com.norlenix.android.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import rallelio.RalleLio
import rallelio.flags.AR
import rallelio.flags.AT
import rallelio.flags.AU
import rallelio.flags.BE
import rallelio.flags.BG
import rallelio.flags.BR
import rallelio.flags.CH
import rallelio.flags.CI
import rallelio.flags.CL
import rallelio.flags.CN
import rallelio.flags.CO
import rallelio.flags.CZ
import rallelio.flags.DE
import rallelio.flags.DJ
import rallelio.flags.DK
import rallelio.flags.EE
import rallelio.flags.EG
import rallelio.flags.ES
import rallelio.flags.FI
import rallelio.flags.FR
import rallelio.flags.GA
import rallelio.flags.GB
import rallelio.flags.GN
import rallelio.flags.GR
import rallelio.flags.HK
import rallelio.flags.HR
import rallelio.flags.HU
import rallelio.flags.ID
import rallelio.flags.IE
import rallelio.flags.IL
import rallelio.flags.IN
import rallelio.flags.IQ
import rallelio.flags.IS
import rallelio.flags.IT
import rallelio.flags.JO
import rallelio.flags.JP
import rallelio.flags.KM
import rallelio.flags.KR
import rallelio.flags.KW
import rallelio.flags.LB
import rallelio.flags.LI
import rallelio.flags.LT
import rallelio.flags.LU
import rallelio.flags.LV
import rallelio.flags.LY
import rallelio.flags.MA
import rallelio.flags.MO
import rallelio.flags.MR
import rallelio.flags.MT
import rallelio.flags.MX
import rallelio.flags.NG
import rallelio.flags.NL
import rallelio.flags.NO
import rallelio.flags.NZ
import rallelio.flags.OM
import rallelio.flags.PE
import rallelio.flags.PH
import rallelio.flags.PK
import rallelio.flags.PL
import rallelio.flags.PS
import rallelio.flags.PT
import rallelio.flags.PY
import rallelio.flags.QA
import rallelio.flags.RO
import rallelio.flags.RU
import rallelio.flags.SA
import rallelio.flags.SD
import rallelio.flags.SE
import rallelio.flags.SG
import rallelio.flags.SI
import rallelio.flags.SK
import rallelio.flags.SO
import rallelio.flags.SY
import rallelio.flags.TN
import rallelio.flags.TR
import rallelio.flags.TW
import rallelio.flags.UA
import rallelio.flags.US
import rallelio.flags.VN
import rallelio.flags.YE
import rallelio.flags.ZA

/**
 * Cờ vec-tơ (RalleLio) theo mã quốc gia ISO3166-1 alpha-2, không phân biệt hoa thường.
 * Mã không tra được thì trả về null.
 */
@Suppress("CyclomaticComplexMethod") // một nhánh (tra mã tĩnh) mỗi mã, không phải logic rẽ
private fun flagVector(code: String): ImageVector? =
    when (code.lowercase()) {
        "ar" -> RalleLio.AR
        "at" -> RalleLio.AT
        "au" -> RalleLio.AU
        "be" -> RalleLio.BE
        "bg" -> RalleLio.BG
        "br" -> RalleLio.BR
        "ch" -> RalleLio.CH
        "ci" -> RalleLio.CI
        "cl" -> RalleLio.CL
        "cn" -> RalleLio.CN
        "co" -> RalleLio.CO
        "cz" -> RalleLio.CZ
        "de" -> RalleLio.DE
        "dj" -> RalleLio.DJ
        "dk" -> RalleLio.DK
        "ee" -> RalleLio.EE
        "eg" -> RalleLio.EG
        "es" -> RalleLio.ES
        "fi" -> RalleLio.FI
        "fr" -> RalleLio.FR
        "ga" -> RalleLio.GA
        "gb" -> RalleLio.GB
        "gn" -> RalleLio.GN
        "gr" -> RalleLio.GR
        "hk" -> RalleLio.HK
        "hr" -> RalleLio.HR
        "hu" -> RalleLio.HU
        "id" -> RalleLio.ID
        "ie" -> RalleLio.IE
        "il" -> RalleLio.IL
        "in" -> RalleLio.IN
        "iq" -> RalleLio.IQ
        "is" -> RalleLio.IS
        "it" -> RalleLio.IT
        "jo" -> RalleLio.JO
        "jp" -> RalleLio.JP
        "km" -> RalleLio.KM
        "kr" -> RalleLio.KR
        "kw" -> RalleLio.KW
        "lb" -> RalleLio.LB
        "li" -> RalleLio.LI
        "lt" -> RalleLio.LT
        "lu" -> RalleLio.LU
        "lv" -> RalleLio.LV
        "ly" -> RalleLio.LY
        "ma" -> RalleLio.MA
        "mo" -> RalleLio.MO
        "mr" -> RalleLio.MR
        "mt" -> RalleLio.MT
        "mx" -> RalleLio.MX
        "ng" -> RalleLio.NG
        "nl" -> RalleLio.NL
        "no" -> RalleLio.NO
        "nz" -> RalleLio.NZ
        "om" -> RalleLio.OM
        "pe" -> RalleLio.PE
        "ph" -> RalleLio.PH
        "pk" -> RalleLio.PK
        "pl" -> RalleLio.PL
        "ps" -> RalleLio.PS
        "pt" -> RalleLio.PT
        "py" -> RalleLio.PY
        "qa" -> RalleLio.QA
        "ro" -> RalleLio.RO
        "ru" -> RalleLio.RU
        "sa" -> RalleLio.SA
        "sd" -> RalleLio.SD
        "se" -> RalleLio.SE
        "sg" -> RalleLio.SG
        "si" -> RalleLio.SI
        "sk" -> RalleLio.SK
        "so" -> RalleLio.SO
        "sy" -> RalleLio.SY
        "tn" -> RalleLio.TN
        "tr" -> RalleLio.TR
        "tw" -> RalleLio.TW
        "ua" -> RalleLio.UA
        "us" -> RalleLio.US
        "vn" -> RalleLio.VN
        "ye" -> RalleLio.YE
        "za" -> RalleLio.ZA
        else -> null
    }

/** Hình cờ bo góc cho `code`, bỏ qua nếu không tra được mã. */
@Composable
fun FlagImage(
    code: String,
    modifier: Modifier = Modifier,
    cornerRadius: Dp = 4.dp,
) {
    // When the lookup gives null, the composable returns before creating an Image, so nothing is
    // drawn and the caller's modifier, including any size or padding, is never applied. For
    // example, "US" is lowercased to "us" and gives the US flag, while "XX" draws nothing and
    // takes no space. Kotlin's lowercase() is locale-invariant, so "IN" still becomes "in" on a
    // device set to Turkish. Surrounding spaces are not trimmed, so " us" matches no code and
    // draws nothing.
    val vector = flagVector(code) ?: return
    // The content description uses `code` exactly as passed, not the lowercased form, so "DE"
    // reads as "Flag DE" and "de" as "Flag de". The clip is chained after the caller's modifier,
    // so the rounding fits whatever bounds the caller's modifiers produce. A cornerRadius of 0.dp
    // gives square corners.
    Image(
        imageVector = vector,
        contentDescription = "Flag $code",
        modifier = modifier.clip(RoundedCornerShape(cornerRadius)),
    )
}
