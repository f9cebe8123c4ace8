/*
 * Five caption themes are declared as FinchTheme values and published through THEMES in F01 to F05
 * order. Each theme pairs a face (family, measuring file, weight, font needs and tracking) with
 * text and accent colours, a letter style, a depth in em, an optional lift shadow and glow, a size
 * factor and layout flags. EMBER lists its single font directly. The other themes build their font
 * lists with split, which turns one family's subset files into FontNeed entries, each limited to a
 * unicode range. The entries of a theme share one family name and weight.
 */
package com.rentaro.render.captions.looks.finch

import com.rentaro.render.captions.looks.contract.FontNeed

/**
 * A single entry with no unicodeRange, so this one file serves every character.
 */
private val EMBER: FinchTheme = FinchTheme(
    code = "F01",
    name = "Ember Brow",
    face = FinchFace(
        family = "finch-ember",
        measure = "/fonts/Inter-Bold.ttf",
        weight = 700,
        fonts = listOf(
            FontNeed(family = "finch-ember", src = "/fonts/Inter-Bold.ttf", weight = 700),
        ),
        tracking = -0.01,
    ),
    casing = "asis",
    text = "#F4EAE1",
    textSide = "#807E72",
    accent = "#D0100F",
    accentSide = "#690F0A",
    letters = "carved",
    depthEm = 0.075,
    lift = null,
    glow = null,
    sizeK = 1.0,
    browClear = true,
    chestBow = true,
    denseChest = 1.2,
    leadInMid = 0.0,
)

/**
 * Only Latin and Latin Extended files are passed to split, so characters covered only by R_DEVA
 * have no file in this family. The lift is an offset shadow of 0.02 em across and 0.035 em down at
 * 45% alpha.
 */
private val MARIGOLD: FinchTheme = FinchTheme(
    code = "F02",
    name = "Marigold Caps",
    face = FinchFace(
        family = "finch-marigold",
        measure = "/fonts/ArchivoBlack-Latin.woff2",
        weight = 400,
        fonts = split("finch-marigold",
            "/fonts/ArchivoBlack-Latin.woff2", "/fonts/ArchivoBlack-LatinExt.woff2", 400),
        tracking = 0.01,
    ),
    casing = "upper",
    text = "#FFFFFF",
    textSide = "#8A8A8A",
    accent = "#EBBE55",
    accentSide = "#9A7020",
    letters = "flat",
    depthEm = 0.06,
    lift = FinchLift(
        color = "rgba(20,20,20,0.45)",
        dxEm = 0.02,
        dyEm = 0.035,
    ),
    glow = null,
    sizeK = 0.95,
    unitAbove = true,
    denseChest = 1.2,
)

/**
 * The measure path is the same Latin subset file as the first FontNeed that split returns, so
 * measuring uses the file for the U+0000-00FF block. A sizeK of 1.08 is above the 1.0 of EMBER.
 */
private val GILDED: FinchTheme = FinchTheme(
    code = "F03",
    name = "Brass Serif",
    face = FinchFace(
        family = "finch-gilded",
        measure = "/fonts/Gloock-Latin.woff2",
        weight = 400,
        fonts = split("finch-gilded",
            "/fonts/Gloock-Latin.woff2", "/fonts/Gloock-LatinExt.woff2", 400),
        tracking = 0.0,
    ),
    casing = "asis",
    text = "#F6F0E5",
    textSide = "#7C7466",
    accent = "#DBB26C",
    accentSide = "#7D5E28",
    letters = "flat",
    depthEm = 0.05,
    lift = FinchLift(
        color = "rgba(25,20,15,0.4)",
        dxEm = 0.015,
        dyEm = 0.03,
    ),
    glow = null,
    sizeK = 1.08,
    chestBow = true,
    denseChest = 1.2,
)

/**
 * Three files go to split here, so the list holds Latin, Latin Extended and Devanagari entries,
 * all at weight 800. This is the only theme among the five whose glow is set, with a spread of
 * 0.16 em and a strength of 1.6.
 */
private val ORCHID: FinchTheme = FinchTheme(
    code = "F04",
    name = "Orchid Glow",
    face = FinchFace(
        family = "finch-orchid",
        measure = "/fonts/PoppinsStory-800-Latin.woff2",
        weight = 800,
        fonts = split("finch-orchid",
            "/fonts/PoppinsStory-800-Latin.woff2", "/fonts/PoppinsStory-800-LatinExt.woff2", 800,
            "/fonts/PoppinsStory-800-Deva.woff2"),
        tracking = 0.0,
    ),
    casing = "asis",
    text = "#FFFFFF",
    textSide = "#8C8C8C",
    accent = "#F9BAEC",
    accentSide = "#A0307F",
    letters = "flat",
    depthEm = 0.06,
    lift = FinchLift(
        color = "rgba(20,20,20,0.4)",
        dxEm = 0.015,
        dyEm = 0.035,
    ),
    glow = FinchGlow(
        color = "#F171D4",
        spreadEm = 0.16,
        strength = 1.6,
    ),
    sizeK = 0.95,
    chestBow = true,
    denseChest = 1.2,
)

/**
 * Devanagari comes from a different file under the same family, so one family name covers both
 * scripts.
 */
private val LAGOON: FinchTheme = FinchTheme(
    code = "F05",
    name = "Lagoon Script",
    face = FinchFace(
        family = "finch-lagoon",
        measure = "/fonts/GloriaHallelujah-Latin.woff2",
        weight = 400,
        fonts = split("finch-lagoon",
            "/fonts/GloriaHallelujah-Latin.woff2", "/fonts/GloriaHallelujah-LatinExt.woff2", 400,
            "/fonts/LyricKalam-Deva.woff2"),
        tracking = 0.0,
    ),
    casing = "asis",
    text = "#FFFFFF",
    textSide = "#8A8A8A",
    accent = "#7CDBDD",
    accentSide = "#2C8486",
    letters = "flat",
    depthEm = 0.05,
    lift = FinchLift(
        color = "rgba(15,15,15,0.42)",
        dxEm = 0.015,
        dyEm = 0.035,
    ),
    glow = null,
    sizeK = 1.12,
    chestBow = true,
)

/**
 * linkedMapOf keeps F01..F05 in order; each key must equal its theme's id.
 */
val THEMES: Map<String, FinchTheme> = linkedMapOf(
    "F01" to EMBER,
    "F02" to MARIGOLD,
    "F03" to GILDED,
    "F04" to ORCHID,
    "F05" to LAGOON,
)

// Unicode ranges for split font families.
private const val R_LATIN =
    "U+0000-00FF, U+0131, U+0152-0153, U+02BB-02BC, U+02C6, U+02DA, U+02DC, U+2000-206F, U+2074, U+20AC, U+2122, U+2191, U+2193, U+2212, U+2215, U+FEFF, U+FFFD"
/**
 * Ranges use CSS unicode-range syntax and must not overlap R_LATIN.
 */
private const val R_LATIN_EXT =
    "U+0100-024F, U+0259, U+1E00-1EFF, U+2020, U+20A0-20AB, U+20AD-20CF, U+2113, U+2C60-2C7F, U+A720-A7FF"
/**
 * Devanagari ranges are attached only when split receives a deva file, which here happens for
 * ORCHID and LAGOON.
 */
private const val R_DEVA =
    "U+0900-097F, U+1CD0-1CF9, U+200C-200D, U+20A8, U+20B9, U+25CC, U+A830-A839, U+A8E0-A8FF"

/**
 * Gives one FontNeed per subset under one family and weight; a null ext or deva is dropped.
 */
private fun split(
    family: String,
    latin: String,
    ext: String?,
    weight: Int,
    deva: String? = null,
): List<FontNeed> = listOfNotNull(
    FontNeed(family, latin, weight, unicodeRange = R_LATIN),
    ext?.let { FontNeed(family, it, weight, unicodeRange = R_LATIN_EXT) },
    deva?.let { FontNeed(family, it, weight, unicodeRange = R_DEVA) },
)
