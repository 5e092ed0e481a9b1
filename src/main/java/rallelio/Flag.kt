package rallelio

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.DpSize
import rallelio.flags.*
import java.util.Locale.getISOCountries

data class Flag(
    val countryCode: String,
) {
    // Computed on every access, not cached: each read rebuilds the whole list and searches it. The
    // result is null when no entry matches.
    val originalImage: ImageVector?
        get() {
            // The match is by each vector's name, not by its property name, so the list's order
            // only matters if two vectors share a name; find returns the first.
            return listOf(
                RalleLio.AD,
                RalleLio.AE,
                RalleLio.AF,
                RalleLio.AG,
                RalleLio.AI,
                RalleLio.AL,
                RalleLio.AM,
                RalleLio.AO,
                RalleLio.AR,
                RalleLio.AS,
                RalleLio.AT,
                RalleLio.AU,
                RalleLio.AW,
                RalleLio.AX,
                RalleLio.AZ,
                RalleLio.BA,
                RalleLio.BB,
                RalleLio.BD,
                RalleLio.BE,
                RalleLio.BF,
                RalleLio.BG,
                RalleLio.BH,
                RalleLio.BI,
                RalleLio.BJ,
                RalleLio.BL,
                RalleLio.BM,
                RalleLio.BN,
                RalleLio.BO,
                RalleLio.BR,
                RalleLio.BS,
                RalleLio.BT,
                RalleLio.BW,
                RalleLio.BY,
                RalleLio.BZ,
                RalleLio.CA,
                RalleLio.CD,
                RalleLio.CF,
                RalleLio.CG,
                RalleLio.CH,
                RalleLio.CI,
                RalleLio.CK,
                RalleLio.CL,
                RalleLio.CM,
                RalleLio.CN,
                RalleLio.CO,
                RalleLio.CR,
                RalleLio.CU,
                RalleLio.CV,
                RalleLio.CW,
                RalleLio.CX,
                RalleLio.CY,
                RalleLio.CZ,
                RalleLio.DE,
                RalleLio.DJ,
                RalleLio.DK,
                RalleLio.DM,
                RalleLio.DO,
                RalleLio.DZ,
                RalleLio.EC,
                RalleLio.EE,
                RalleLio.EG,
                RalleLio.ER,
                RalleLio.ES,
                RalleLio.ET,
                RalleLio.EU,
                RalleLio.FI,
                RalleLio.FJ,
                RalleLio.FK,
                RalleLio.FM,
                RalleLio.FO,
                RalleLio.FR,
                RalleLio.GA,
                RalleLio.GB,
                RalleLio.GBENG,
                RalleLio.GBNIR,
                RalleLio.GBSCT,
                RalleLio.GBWLS,
                RalleLio.GBZET,
                RalleLio.GD,
                RalleLio.GE,
                RalleLio.GF,
                RalleLio.GG,
                RalleLio.GH,
                RalleLio.GI,
                RalleLio.GL,
                RalleLio.GM,
                RalleLio.GN,
                RalleLio.GP,
                RalleLio.GQ,
                RalleLio.GR,
                RalleLio.GS,
                RalleLio.GT,
                RalleLio.GU,
                RalleLio.GW,
                RalleLio.GY,
                RalleLio.HK,
                RalleLio.HM,
                RalleLio.HN,
                RalleLio.HR,
                RalleLio.HT,
                RalleLio.HU,
                RalleLio.ID,
                RalleLio.IE,
                RalleLio.IL,
                RalleLio.IM,
                RalleLio.IN,
                RalleLio.IO,
                RalleLio.IQ,
                RalleLio.IR,
                RalleLio.IS,
                RalleLio.IT,
                RalleLio.JE,
                RalleLio.JM,
                RalleLio.JO,
                RalleLio.JP,
                RalleLio.KE,
                RalleLio.KG,
                RalleLio.KH,
                RalleLio.KI,
                RalleLio.KM,
                RalleLio.KN,
                RalleLio.KP,
                RalleLio.KR,
                RalleLio.KW,
                RalleLio.KY,
                RalleLio.KZ,
                RalleLio.LA,
                RalleLio.LB,
                RalleLio.LC,
                RalleLio.LGBT,
                RalleLio.LI,
                RalleLio.LK,
                RalleLio.LR,
                RalleLio.LS,
                RalleLio.LT,
                RalleLio.LU,
                RalleLio.LV,
                RalleLio.LY,
                RalleLio.MA,
                RalleLio.MC,
                RalleLio.MD,
                RalleLio.ME,
                RalleLio.MF,
                RalleLio.MG,
                RalleLio.MH,
                RalleLio.MK,
                RalleLio.ML,
                RalleLio.MM,
                RalleLio.MN,
                RalleLio.MO,
                RalleLio.MP,
                RalleLio.MQ,
                RalleLio.MR,
                RalleLio.MS,
                RalleLio.MT,
                RalleLio.MU,
                RalleLio.MV,
                RalleLio.MW,
                RalleLio.MX,
                RalleLio.MY,
                RalleLio.MZ,
                RalleLio.NA,
                RalleLio.NC,
                RalleLio.NE,
                RalleLio.NF,
                RalleLio.NG,
                RalleLio.NI,
                RalleLio.NL,
                RalleLio.NO,
                RalleLio.NP,
                RalleLio.NR,
                RalleLio.NU,
                RalleLio.NZ,
                RalleLio.OM,
                RalleLio.PA,
                RalleLio.PE,
                RalleLio.PF,
                RalleLio.PG,
                RalleLio.PH,
                RalleLio.PK,
                RalleLio.PL,
                RalleLio.PM,
                RalleLio.PN,
                RalleLio.PR,
                RalleLio.PS,
                RalleLio.PT,
                RalleLio.PW,
                RalleLio.PY,
                RalleLio.QA,
                RalleLio.RE,
                RalleLio.RO,
                RalleLio.RS,
                RalleLio.RU,
                RalleLio.RW,
                RalleLio.SA,
                RalleLio.SB,
                RalleLio.SC,
                RalleLio.SD,
                RalleLio.SE,
                RalleLio.SG,
                RalleLio.SH,
                RalleLio.SI,
                RalleLio.SJ,
                RalleLio.SK,
                RalleLio.SL,
                RalleLio.SM,
                RalleLio.SN,
                RalleLio.SO,
                RalleLio.SR,
                RalleLio.SS,
                RalleLio.ST,
                RalleLio.SV,
                RalleLio.SX,
                RalleLio.SY,
                RalleLio.SZ,
                RalleLio.TC,
                RalleLio.TD,
                RalleLio.TF,
                RalleLio.TG,
                RalleLio.TH,
                RalleLio.TJ,
                RalleLio.TK,
                RalleLio.TL,
                RalleLio.TM,
                RalleLio.TN,
                RalleLio.TO,
                RalleLio.TR,
                RalleLio.TT,
                RalleLio.TV,
                RalleLio.TW,
                RalleLio.TZ,
                RalleLio.UA,
                RalleLio.UG,
                RalleLio.UM,
                RalleLio.US,
                RalleLio.USCA,
                RalleLio.UY,
                RalleLio.UZ,
                RalleLio.VA,
                RalleLio.VC,
                RalleLio.VE,
                RalleLio.VG,
                RalleLio.VI,
                RalleLio.VN,
                RalleLio.VU,
                RalleLio.WF,
                RalleLio.WS,
                RalleLio.XK,
                RalleLio.YE,
                RalleLio.YT,
                RalleLio.ZA,
                RalleLio.ZM,
                RalleLio.ZW,
            ).find {
                // Only countryCode is upper-cased; it.name is compared as it is. For example, "us"
                // and "Us" both become "US" and match a vector named "US". Multi-part codes must
                // be given without a separator, so "gbeng" can match GBENG but "gb-eng" matches
                // nothing.
                it.name == countryCode.uppercase()
            }
        }

    // Computed on every access. The result is the matching entry from getISOCountries() as that
    // function returns it, or null when no entry matches.
    val regionName: String?
        get() {
            // This lookup only checks getISOCountries(), so a code that has a vector above but no
            // entry there, such as EU or LGBT, gives null here.
            return getISOCountries().find {
                // Here the list entry is upper-cased but countryCode is not, so countryCode must
                // already be upper case to match. For example, "GB" can match, while "gb" gives
                // null even though originalImage would still find the flag.
                it.uppercase() == countryCode
            }
        }
}

@Composable
fun Flag(
    countryCode: String,
    shape: Shape,
    size: DpSize,
    modifier: Modifier = Modifier,
    contentScale: ContentScale = ContentScale.FillWidth,
    placeholder: @Composable () -> Unit = { FlagPlaceholder(shape, size, modifier) }
) {
    val flag = Flag(countryCode)
    val image = flag.originalImage

    if (image != null) {
        // When the region name is null, the content description is just "Flag".
        Image(
            imageVector = image,
            contentDescription = listOfNotNull("Flag", flag.regionName).joinToString(" "),
            modifier = modifier
                .size(size)
                .clip(shape),
            contentScale = contentScale,
        )
    } else {
        // The default placeholder gets the same shape, size and modifier, so the layout keeps its
        // footprint when no image exists.
        placeholder()
    }
}
