/*
 * Declares the Latin and Devanagari font faces used by the wren themes and builds an ordered table
 * of six themes, W01 to W06. Each theme pairs a Latin face with a Devanagari face. Its fontsOf
 * lambda joins the FontNeed list that needs builds for the Latin files with the list from one of
 * the four Devanagari helpers below. Colours, grouping, rhythm and layout values are fixed per
 * theme. Font lists are built only when a caller invokes fontsOf, not when the table is created.
 */
package com.rentaro.render.captions.looks.wren

import com.rentaro.render.captions.looks.contract.FontNeed
import com.rentaro.render.captions.looks.contract.LookColours

/**
 * The second argument of each face matches the key later passed to needs and faceRanges; GROT is
 * the only face here with a non-zero fourth value.
 */
private val GROT = WrenFace("wren-grot", "grot", 900, -0.010)

private val DIDONE = WrenFace("wren-didone", "didone", 400, 0.0)

private val TYPEWRITER = WrenFace("wren-typewriter", "typewriter", 400, 0.0)

private val ROUND = WrenFace("wren-round", "round", 400, 0.0)

private val HAND = WrenFace("wren-hand", "hand", 700, 0.0)

/** Poppins 800 Devanagari. */
private val DEVA_HEAVY = WrenFace("wren-deva-heavy", "devaHeavy", 800, 0.0)

/** Poppins 600 for the ledger block. */
private val DEVA_MEDIUM = WrenFace("wren-deva-medium", "devaMedium", 600, 0.0)

/** Tiro Devanagari serif. */
private val DEVA_SERIF = WrenFace("wren-deva-serif", "devaSerif", 400, 0.0)

/** Kalam Devanagari, the hand script. */
private val DEVA_HAND = WrenFace("wren-deva-hand", "devaHand", 700, 0.0)

/** Devanagari numerals U+0966-096F are left out of the range. */
private const val DEVA_NO_DIGITS = "U+0900-0965, U+0970-097F, U+1CD0-1CFF, U+200C-200D, U+25CC, U+A8E0-A8FF"

/**
 * Every theme uses this as the third WrenSmall value: CSS black at half opacity.
 */
private const val SMALL_SHADOW = "rgba(0,0,0,0.5)"

/**
 * Maps each font file to one FontNeed under /fonts, carrying the face's family and weight. A
 * unicode range is attached only when a face has several files: file i takes entry i of
 * faceRanges(key), or null if that list is shorter. For example, DIDONE with its Latin and
 * LatinExt files gets ranges 0 and 1, while GROT's single Inter file gets no range.
 */
private fun needs(face: WrenFace, files: List<String>, key: String): List<FontNeed> {
    val ranges = faceRanges(key)
    // The order of files must match the order of faceRanges entries, since the index is what pairs
    // them.
    return files.mapIndexed { i, f ->
        FontNeed(
            family = face.family, src = "/fonts/$f", weight = face.weight,
            unicodeRange = if (files.size > 1) ranges.getOrNull(i) else null,
        )
    }
}

/**
 * Each Devanagari helper loads one file, so needs leaves the range null; the heavy and medium
 * helpers then copy in DEVA_NO_DIGITS, narrowing those fonts to that range.
 */
private fun devaHeavyFonts() = needs(DEVA_HEAVY, listOf("PoppinsStory-800-Deva.woff2"), "devaHeavy").map { it.copy(unicodeRange = DEVA_NO_DIGITS) }
private fun devaMediumFonts() = needs(DEVA_MEDIUM, listOf("PoppinsStory-600-Deva.woff2"), "devaMedium").map { it.copy(unicodeRange = DEVA_NO_DIGITS) }
/**
 * The serif and hand Devanagari fonts keep the null range from needs, so no range limit is set on
 * them.
 */
private fun devaSerifFonts() = needs(DEVA_SERIF, listOf("LyricTiro-Deva.woff2"), "devaSerif")
private fun devaHandFonts() = needs(DEVA_HAND, listOf("LyricKalam-Deva.woff2"), "devaHand")

/** Themes by id, in order. */
val THEMES: Map<String, WrenTheme> by lazy {
    // linkedMapOf keeps insertion order, so iterating THEMES yields W01 through W06. The lazy
    // delegate defers building the map until THEMES is first read, and each key repeats its
    // theme's code. Only W06 sets plainGrouping, layout, exitStreak and lowestLine. W01 alone sets
    // lightAloneSmall and ring and passes no rhythm.
    linkedMapOf(

        // -- 01 Marigold Stack ---------------------------------------------------
        // Chip over a MIXED-FACES-AND-LANGUAGES stack, comma-capped.
        "W01" to WrenTheme(
            code = "W01", name = "Marigold Stack", latin = GROT, indic = DEVA_HEAVY,
            fontsOf = { needs(GROT, listOf("Inter-Black.ttf"), "grot") + devaHeavyFonts() },
            small = WrenSmall("#ffffff", "#e6e0d8", SMALL_SHADOW),
            big = WrenBig("#fff760", "#ffc814", "#ff8a00"),
            colours = LookColours("#ffffff", "#ffc814", mapOf("glow" to "#ff8a00")),
            lightAloneSmall = true, ring = true, loneTop = -0.340,
        ),

        // -- 02 Glacier Stack ----------------------------------------------------
        "W02" to WrenTheme(
            code = "W02", name = "Glacier Stack", latin = GROT, indic = DEVA_HEAVY,
            fontsOf = { needs(GROT, listOf("Inter-Black.ttf"), "grot") + devaHeavyFonts() },
            small = WrenSmall("#ffffff", "#e3e6ea", SMALL_SHADOW),
            big = WrenBig("#f4fdff", "#8fe2fb", "#2f8fff"),
            colours = LookColours("#ffffff", "#8fe2fb", mapOf("glow" to "#2f8fff")),
            rhythm = WrenRhythm(listOf("crown", "chest", "chest", "crown"), true, runEnds = true, stackMax = 3.0),
            loneTop = -0.085,
        ),

        // -- 03 Coral Didone -----------------------------------------------------
        // The didone STACKED ON DEVANAGARI SERIF.
        "W03" to WrenTheme(
            code = "W03", name = "Coral Didone", latin = DIDONE, indic = DEVA_SERIF,
            fontsOf = { needs(DIDONE, listOf("AbrilFatface-Latin.woff2", "AbrilFatface-LatinExt.woff2"), "didone") + devaSerifFonts() },
            small = WrenSmall("#fffaf3", "#f0e2d2", SMALL_SHADOW),
            big = WrenBig("#ffd6bd", "#ff7a5a", "#ff5e3d"),
            colours = LookColours("#fffaf3", "#ff7a5a", mapOf("glow" to "#ff5e3d")),
            rhythm = WrenRhythm(listOf("crown", "chest", "chest", "crown"), true, runEnds = true, stackMax = 3.0),
            loneTop = -0.090,
        ),

        // -- 04 Amber Ledger -----------------------------------------------------
        // Mixed stack SLANTED 4 DEG, no comma cap.
        "W04" to WrenTheme(
            code = "W04", name = "Amber Ledger", latin = TYPEWRITER, indic = DEVA_MEDIUM,
            fontsOf = { needs(TYPEWRITER, listOf("SpecialElite-Latin.woff2", "SpecialElite-LatinExt.woff2"), "typewriter") + devaMediumFonts() },
            small = WrenSmall("#fbf6ea", "#e8dcc4", SMALL_SHADOW),
            big = WrenBig("#ffe3a3", "#ffb245", "#ff9426"),
            colours = LookColours("#fbf6ea", "#ffb245", mapOf("glow" to "#ff9426")),
            rhythm = WrenRhythm(listOf("crown", "chest"), runEnds = true, stackMax = 4.0),
            loneTop = -0.135,
        ),

        // -- 05 Lilac Pebble -----------------------------------------------------
        "W05" to WrenTheme(
            code = "W05", name = "Lilac Pebble", latin = ROUND, indic = DEVA_HEAVY,
            fontsOf = { needs(ROUND, listOf("FredokaOne-Latin.woff2"), "round") + devaHeavyFonts() },
            small = WrenSmall("#ffffff", "#e9e5f0", SMALL_SHADOW),
            big = WrenBig("#e6dbff", "#ab8eff", "#7b52ff"),
            colours = LookColours("#ffffff", "#ab8eff", mapOf("glow" to "#7b52ff")),
            rhythm = WrenRhythm(listOf("crown", "chest"), runEnds = true, stackMax = 4.0),
            loneTop = -0.100,
        ),

        // -- 06 Neon Note --------------------------------------------------------
        // Centred block, NO comma cap.
        "W06" to WrenTheme(
            code = "W06", name = "Neon Note", latin = HAND, indic = DEVA_HAND,
            fontsOf = { needs(HAND, listOf("LyricKalam-Latin.woff2", "LyricKalam-LatinExt.woff2"), "hand") + devaHandFonts() },
            small = WrenSmall("#ffffff", "#efe7ea", SMALL_SHADOW),
            big = WrenBig("#ffd9ef", "#ff8fcd", "#ff4fa8"),
            colours = LookColours("#ffffff", "#ff8fcd", mapOf("glow" to "#ff4fa8")),
            plainGrouping = true,
            rhythm = WrenRhythm(listOf("crown", "chest"), spreadOdd = true, runEnds = true, stackMax = 3.0),
            lowestLine = 0.81, layout = "centre", exitStreak = true, loneTop = 0.0,
        ),
    )
}
