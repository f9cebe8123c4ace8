package com.rentaro.render.captions.engine

/** Text helpers for caption words: stop-word detection and estimated widths. */
object AuraText {
    private val STOP = setOf(
        "a", "an", "the", "and", "or", "but", "to", "of", "in", "on", "for", "with", "at", "by", "it",
        "is", "are", "was", "were", "be", "as", "that", "this", "you", "your", "i", "we", "he", "she",
        "they", "my", "me", "so", "if", "do", "did", "not", "no", "up", "out", "its", "too", "am", "our",
        "us", "his", "her", "off", "let", "get", "got",
    )

    /** See [Script.cleanLNM]. */
    fun clean(t: String): String = Script.cleanLNM(t)

    /** True for words with apostrophes, short words and stop words. */
    fun structural(t: String): Boolean {
        // Both the ASCII apostrophe and the typographic right quote count.
        if (t.contains('\'') || t.contains('’')) return true
        val low = clean(t).lowercase()
        // Latin words of up to 3 chars are short; other scripts allow 2. So "cat" is structural,
        // but "cats" is only structural if it is a stop word.
        val maxShort = if (!Script.nonLatin(t)) 3 else 2
        // Checks both the cleaned and the raw lowercase form against STOP.
        if (low.length > maxShort && low !in STOP && t.lowercase() !in STOP) return false
        return true
    }

    // per-glyph advance units (fraction of the font size)
    fun unit(cp: Int): Float {
        // The first matching branch wins, so 'm' and 'w' take the wide value, not the lowercase
        // one. Unlisted ASCII falls through to the whitespace check and then Fit.charUnit.
        if (cp < 128) {
            when (cp.toChar()) {
                in "mwMW@" -> return 0.92f                  // wide glyphs
                in 'A'..'Z', in '0'..'9' -> return 0.66f    // uppercase + digits
                in "ilIjt.,'!|" -> return 0.30f             // narrow glyphs
                in "fr" -> return 0.42f
                in 'a'..'z' -> return 0.54f                 // remaining lowercase
            }
        }
        if (Character.isWhitespace(cp)) return 0.32f
        return Fit.charUnit(cp)
    }

    /** estimated rendered width (px) of [text] at [fontPx]; [factor] scales the result. */
    fun estWidth(text: String, fontPx: Float, factor: Float = 1f): Float {
        var w = 0f
        var i = 0
        while (i < text.length) {
            val cp = text.codePointAt(i)
            w += unit(cp)
            // Steps by code point, so a surrogate pair adds one unit, not two.
            i += Character.charCount(cp)
        }
        // For example, "hi" at 40px: (0.54 + 0.30) * 40 = 33.6px.
        return w * fontPx * factor
    }

}
