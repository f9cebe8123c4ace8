package com.rentaro.render.captions.looks.wren

/** Unicode ranges per script for runtime detection. */
private val DEVA = Regex("[\u0900-\u097f\u1cd0-\u1cff\ua8e0-\ua8ff]")
private val OTHER_INDIC = Regex("[\u0980-\u0dff]")
private val LATIN_LETTER = Regex("[A-Za-z\u00c0-\u024f]")
private val PRINTABLE_ASCII = Regex("[\\x20-\\x7E]*")

/** Classify a string: "deva" | "other-indic" | "latin" | "other". */
fun scriptOf(text: String): String {
    // Checked first, so text mixing Devanagari with any other script classifies as "deva".
    if (DEVA.containsMatchIn(text)) return "deva"
    if (OTHER_INDIC.containsMatchIn(text)) return "other-indic"
    // Text made only of printable ASCII, such as digits or punctuation, also counts as latin.
    if (LATIN_LETTER.containsMatchIn(text) || PRINTABLE_ASCII.matches(text)) return "latin"
    return "other"
}

/** True when any character is an Indic script. */
fun isIndic(text: String): Boolean {
    val s = scriptOf(text)
    return s == "deva" || s == "other-indic"
}

private fun advOf(face: FaceTable, cp: Int): Double? = face.adv[cp]

/**
 * Measure [text] in em-units under a face PAIR: Latin glyphs use [latinFace], Indic use [indicFace].
 */
fun measureEm(text: String, latinFace: String, indicFace: String, tracking: Double = 0.0): Double {
    val grot = FACE_TABLES.getValue("grot")
    val latin = FACE_TABLES[latinFace] ?: grot
    val indic = FACE_TABLES[indicFace] ?: FACE_TABLES.getValue("devaHeavy")
    var w = 0.0
    var glyphs = 0
    var i = 0
    while (i < text.length) {
        val cp = Character.codePointAt(text, i)
        i += Character.charCount(cp)
        // Skipped marks add no width and are not counted for tracking.
        if (isZeroWidth(cp)) continue
        // Falls back through the faces, then to the script's average advance, so unlisted glyphs
        // still get a width.
        val adv = advOf(latin, cp) ?: advOf(indic, cp) ?: advOf(grot, cp)
            ?: if (isDevaCp(cp)) indic.avg else latin.avg
        w += adv
        glyphs += 1
    }
    // Tracking goes only between glyphs: 5 glyphs at 0.02 adds 0.08.
    if (glyphs > 1 && tracking != 0.0 && !tracking.isNaN()) w += tracking * (glyphs - 1)
    return maxOf(0.0, w)
}

fun faceMetrics(face: String): FaceTableMetrics =
    (FACE_TABLES[face] ?: FACE_TABLES.getValue("grot")).metrics

fun faceRanges(face: String): List<String> =
    (FACE_TABLES[face] ?: FACE_TABLES.getValue("grot")).unicodeRanges

private fun isDevaCp(cp: Int): Boolean =
    (cp in 0x0900..0x097F) || (cp in 0x1CD0..0x1CFF) || (cp in 0xA8E0..0xA8FF)

/** Combining marks and joiners that take no advance. */
private fun isZeroWidth(cp: Int): Boolean =
    (cp in 0x0300..0x036F) || (cp in 0x200C..0x200D) || (cp in 0x0900..0x0902) || cp == 0x093C ||
        (cp in 0x0941..0x0948) || cp == 0x094D || (cp in 0x0951..0x0957) || cp == 0x0962 || cp == 0x0963
