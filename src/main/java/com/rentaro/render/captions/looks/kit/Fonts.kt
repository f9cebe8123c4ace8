package com.rentaro.render.captions.looks.kit

import com.rentaro.render.captions.looks.contract.FontNeed

/**
 * Both Inter weights, 700 and 900, share this family name, so the requested weight picks the file.
 * fontStack always lists it after the primary and before every script face.
 */
const val KIT_LATIN = "ckit-latin"

/** Script tag → bundled family name for that script. */
val INDIC_PARTNERS: Map<String, String> = linkedMapOf(
    "deva" to "ckit-deva",
    "beng" to "ckit-beng",
    "taml" to "ckit-taml",
    "telu" to "ckit-telu",
    "knda" to "ckit-knda",
    "mlym" to "ckit-mlym",
    "gujr" to "ckit-gujr",
    "guru" to "ckit-guru",
    "orya" to "ckit-orya",
)

/**
 * Must hold every key in INDIC_PARTNERS, because KIT_FONTS uses getValue, which throws on a
 * missing key. Script faces follow INDIC_PARTNERS order, not this map's.
 */
private val INDIC_FILES: Map<String, String> = mapOf(
    "deva" to "/fonts/NotoSansDevanagari.woff2",
    "beng" to "/fonts/NotoSansBengali.woff2",
    "taml" to "/fonts/NotoSansTamil.woff2",
    "telu" to "/fonts/NotoSansTelugu.woff2",
    "knda" to "/fonts/NotoSansKannada.woff2",
    "mlym" to "/fonts/NotoSansMalayalam.woff2",
    "gujr" to "/fonts/NotoSansGujarati.woff2",
    "guru" to "/fonts/NotoSansGurmukhi.woff2",
    "orya" to "/fonts/NotoSansOriya.woff2",
)

/** The Latin faces followed by one face per script in [INDIC_PARTNERS]. */
val KIT_FONTS: List<FontNeed> = listOf(
    FontNeed(KIT_LATIN, "/fonts/Inter-Bold.ttf", 700),
    FontNeed(KIT_LATIN, "/fonts/Inter-Black.ttf", 900),
) + INDIC_PARTNERS.keys.map { FontNeed(INDIC_PARTNERS.getValue(it), INDIC_FILES.getValue(it)) }

/**
 * A quoted CSS font-family list: [primary] (if given), the Latin face, then
 * every script face.
 */
fun fontStack(primary: String? = null): String =
    (listOf(primary, KIT_LATIN) + INDIC_PARTNERS.values)
        .filterNot { it.isNullOrEmpty() }
        .joinToString(", ") { "\"$it\"" }

/** Generate the `@font-face` rules for [fonts]. */
fun fontFaceCss(fonts: List<FontNeed>): String =
    fonts.joinToString("\n") { f ->
        listOf(
            "@font-face{",
            "font-family:\"${f.family}\";",
            "src:url(\"${f.src}\");",
            f.weight?.takeIf { it != 0 }?.let { "font-weight:$it;" } ?: "",
            if (!f.style.isNullOrEmpty()) "font-style:${f.style};" else "",
            if (!f.unicodeRange.isNullOrEmpty()) "unicode-range:${f.unicodeRange};" else "",
            "font-display:block;}",
        ).joinToString("")
    }
