package com.rentaro.render.captions.engine

import kotlin.math.floor

/**
 * Em-unit text-width estimates and the row/word fit scales built on them.
 */
object Fit {

    /**
     * Character.isWhitespace excludes the no-break space U+00A0, so it is matched here by hand.
     */
    private fun isSpace(cp: Int) = Character.isWhitespace(cp) || cp == 0xA0
    // Combining marks: non-spacing, enclosing and spacing.
    private fun isMark(cp: Int) = when (Character.getType(cp)) {
        Character.NON_SPACING_MARK.toInt(), Character.ENCLOSING_MARK.toInt(),
        Character.COMBINING_SPACING_MARK.toInt() -> true
        else -> false
    }

    // Per-script em units: letter, spacing vowel sign, non-spacing mark.
    private class IndicScript(val lo: Int, val hi: Int, val letter: Float, val sign: Float, val mark: Float)
    private val INDIC_UNITS = arrayOf(
        IndicScript(0x0900, 0x097F, 0.79f, 0.32f, 0.06f),   // Devanagari
        IndicScript(0x0980, 0x09FF, 1.0f, 0.46f, 0.0f),     // Bengali
        IndicScript(0x0A00, 0x0A7F, 0.8f, 0.29f, 0.0f),     // Gurmukhi
        IndicScript(0x0A80, 0x0AFF, 0.74f, 0.39f, 0.05f),   // Gujarati
        IndicScript(0x0B00, 0x0B7F, 0.74f, 0.6f, 0.05f),    // Oriya
        IndicScript(0x0B80, 0x0BFF, 1.3f, 0.84f, 0.61f),    // Tamil
        IndicScript(0x0C00, 0x0C7F, 1.11f, 0.6f, 0.16f),    // Telugu
        IndicScript(0x0C80, 0x0CFF, 0.89f, 0.6f, 0.15f),    // Kannada
        IndicScript(0x0D00, 0x0D7F, 1.31f, 1.18f, 0.63f),   // Malayalam
    )
    private const val INDIC_LO = 0x0900
    private const val INDIC_HI = 0x0D7F
    private val VIRAMAS = intArrayOf(0x094D, 0x09CD, 0x0A4D, 0x0ACD, 0x0B4D, 0x0BCD, 0x0C4D, 0x0CCD, 0x0D4D)

    fun charUnit(cp: Int): Float {
        // ch is read only in the ASCII branch, where this conversion is exact.
        val ch = cp.toChar()
        if (cp < 0x80) {
            // Checks run in order, so these letters get their widths before the general lowercase
            // width.
            if ("mwMW@".indexOf(ch) >= 0) return 1f
            if (ch in 'A'..'Z' || ch in '0'..'9') return 0.72f
            if ("ilIjt.,'!|".indexOf(ch) >= 0) return 0.33f
            if ("fr".indexOf(ch) >= 0) return 0.46f
            if (ch in 'a'..'z') return 0.59f
        }
        if (isSpace(cp)) return 0.35f
        // Devanagari danda / double danda
        if (cp == 0x0964 || cp == 0x0965) return 0.30f
        // Indic code points get their script's units by category; dandas have already returned
        // 0.30.
        for (u in INDIC_UNITS) if (cp in u.lo..u.hi) {
            // Viramas are checked before the category, which would otherwise give them the
            // script's mark width.
            if (cp in VIRAMAS) return 0f
            return when (Character.getType(cp)) {
                Character.COMBINING_SPACING_MARK.toInt() -> u.sign
                Character.NON_SPACING_MARK.toInt() -> u.mark
                else -> u.letter
            }
        }
        if (isMark(cp)) return 0.18f
        return 0.72f
    }

    /** Estimated width in px: per-code-point em units times `fontPx`; `factor` scales non-Indic units only. */
    fun estTextWidth(text: String, fontPx: Float, factor: Float = 1f): Float {
        var units = 0f; var indic = 0f; var i = 0
        while (i < text.length) {
            val cp = text.codePointAt(i)
            // Indic units are summed apart so that the width factor never scales them.
            if (cp in INDIC_LO..INDIC_HI) indic += charUnit(cp) else units += charUnit(cp)
            i += Character.charCount(cp)
        }
        // Example: "Hi" at 20 px with factor 1.1 is (0.72 + 0.33) × 1.1 × 20 = 23.1 px.
        return (units * factor + indic) * fontPx
    }

    /**
     * Per-font width factor, matched by lowercase substring of the family name; the first
     * match wins, anything else is 1.
     */
    fun fontWidthFactor(fontFamily: String?): Float {
        if (fontFamily == null) return 1f
        // The first matching branch wins, so a name containing a shorter one, like rubikspraypaint
        // over rubik, must stay above it.
        val f = fontFamily.lowercase()
        return when {
            f.contains("drukwide") -> 1.52f
            f.contains("theboldfont") -> 1.17f
            f.contains("anton") -> 0.84f
            f.contains("clashdisplay") -> 1.11f
            f.contains("abrilfatface") -> 0.99f
            f.contains("pressstart2p") -> 1.99f
            f.contains("rubikspraypaint") -> 1.15f
            f.contains("archivoblack") -> 1.16f
            f.contains("alexbrush") -> 0.86f
            f.contains("pinyonscript") -> 0.75f
            f.contains("mynerve") -> 0.94f
            f.contains("specialelite") -> 1.13f
            f.contains("gloock") -> 1.13f
            f.contains("bagelfatone") -> 0.99f
            f.contains("unna") -> 0.93f
            f.contains("baloo2") -> 0.91f
            f.contains("instrumentserif") && !f.contains("instrumentserifitalic") -> 0.74f
            f.contains("bbhbartle") -> 2.59f
            f.contains("blackhansans") -> 1.19f
            f.contains("gloriahallelujah") -> 1.08f
            f.contains("dancingscript") -> 0.75f
            f.contains("fredokaone") -> 1.02f
            f.contains("bebasneue") -> 0.75f
            f.contains("komika") -> 1.30f
            f.contains("montserrat") -> 1.15f
            f.contains("rubik") -> 1.15f
            f.contains("luckiest") -> 1.12f
            f.contains("poppins") -> 1.10f
            f.contains("open sans") -> 1.06f
            f.contains("monasans") -> 1.05f
            f.contains("futura") -> 1.03f
            else -> 1f
        }
    }

    /** Extra width for heavier weights: +10% from 850, +7% from 750, +3% from 550. */
    fun fontWeightFactor(weight: Int?): Float =
        if (weight == null || weight <= 0) 1f else when {
            // Thresholds are tested from the highest down, so each weight gets exactly one bump.
            weight >= 850 -> 1.10f
            weight >= 750 -> 1.07f
            weight >= 550 -> 1.03f
            else -> 1f
        }

    class Item(val text: String, val fontPx: Float, val factor: Float = 1f, val lsEm: Float = 0f, val weight: Int? = null)

    private fun itemWidth(it: Item): Float =
        // Letter spacing adds lsEm·fontPx per code point.
        estTextWidth(it.text, it.fontPx, it.factor * fontWeightFactor(it.weight)) +
                it.lsEm * it.fontPx * it.text.codePointCount(0, it.text.length)

    // Scale that fits the items plus gaps into boxPx: 1 when they already fit, 0.15 when the
    // gaps leave no more than 10% of the box.
    fun fitRowScale(items: List<Item>, gapPx: Float, boxPx: Float): Float {
        if (items.isEmpty() || boxPx <= 0f) return 1f
        var total = 0f
        for (item in items) total += itemWidth(item)
        /**
         * Gaps stay fixed; only the text is scaled into the width that remains.
         */
        val gaps = maxOf(0, items.size - 1) * gapPx
        if (total + gaps <= boxPx) return 1f
        val room = boxPx - gaps
        /**
         * When gaps take 90% or more of the box, the scale bottoms out at 0.15.
         */
        if (room <= boxPx * 0.10f) return 0.15f
        /**
         * Example: box 300 px, three items totalling 520 px with 20 px gaps: room 260, scale 0.5.
         */
        return room / total
    }

    fun fitWordScale(items: List<Item>, boxPx: Float): Float {
        if (items.isEmpty() || boxPx <= 0f) return 1f
        // Each item is checked alone, so the widest one sets the scale.
        val widest = items.maxOf { itemWidth(it) }
        return if (widest > boxPx) boxPx / widest else 1f
    }

    // Scaled px are floored, unscaled px rounded; never below 1.
    fun fitPx(px: Float, fit: Float): Float =
        maxOf(1f, if (fit < 1f) floor(px * fit) else jsRound(px))

    // JS Math.round semantics: floor(x + 0.5).
    fun jsRound(v: Float): Float = floor(v + 0.5f)
    /**
     * Halves round toward positive infinity: 2.5 gives 3, -2.5 gives -2.
     */
    fun jsRound(v: Double): Double = floor(v + 0.5)
}
