/*
 * Classifies text by code point and filters it by Unicode general category. Each method walks the
 * string with codePointAt and charCount, so a surrogate pair is read as one character. keep
 * decides what both clean functions retain, and upper uppercases with the root locale.
 */
package com.rentaro.render.captions.engine

import java.util.Locale

/** JS \p{L}/\p{M}/\p{N} via code-point categories (astral-safe) + norm helpers. */
object Script {
    /**
     * Devanagari through Malayalam blocks.
     */
    private val INDIC = 0x0900..0x0D7F
    fun nonLatin(t: String): Boolean {
        var i = 0
        while (i < t.length) {
            val cp = t.codePointAt(i)
            if (cp in INDIC || isArabic(cp)) return true
            i += Character.charCount(cp)
        }
        return false
    }
    fun indic(t: String): Boolean { var i = 0; while (i < t.length) { val cp = t.codePointAt(i); if (cp in INDIC) return true; i += Character.charCount(cp) }; return false }

    // keep = \p{L} (Lu, Ll, Lt, Lm, Lo), \p{M} (Mn, Mc, Me), \p{N} (Nd, Nl, No).
    private fun keep(cp: Int): Boolean { val t = Character.getType(cp); return t == Character.UPPERCASE_LETTER.toInt() || t == Character.LOWERCASE_LETTER.toInt() || t == Character.TITLECASE_LETTER.toInt() || t == Character.MODIFIER_LETTER.toInt() || t == Character.OTHER_LETTER.toInt() || t == Character.DECIMAL_DIGIT_NUMBER.toInt() || t == Character.LETTER_NUMBER.toInt() || t == Character.OTHER_NUMBER.toInt() || t == Character.NON_SPACING_MARK.toInt() || t == Character.COMBINING_SPACING_MARK.toInt() || t == Character.ENCLOSING_MARK.toInt() }
    fun cleanLNM(t: String): String { val sb = StringBuilder(); var i = 0; while (i < t.length) { val cp = t.codePointAt(i); if (keep(cp)) sb.appendCodePoint(cp); i += Character.charCount(cp) }; return sb.toString() }
    /**
     * Like cleanLNM, but also drops the mark types 6, 7 and 8 (Mn, Me, Mc), so a letter followed
     * by a combining accent keeps just the letter.
     */
    fun cleanLN(t: String): String { val sb = StringBuilder(); var i = 0; while (i < t.length) { val cp = t.codePointAt(i); if (keep(cp) && Character.getType(cp) !in intArrayOf(6,8,7)) sb.appendCodePoint(cp); i += Character.charCount(cp) }; return sb.toString() }
    fun upper(t: String): String = t.uppercase(Locale.ROOT)
    /**
     * Arabic, Arabic Supplement and both Arabic Presentation Forms blocks.
     */
    private fun isArabic(cp: Int): Boolean = cp in 0x0600..0x06FF || cp in 0x0750..0x077F || cp in 0xFB50..0xFDFF || cp in 0xFE70..0xFEFF
}
