package com.rentaro.core.clips

/**
 * How the hook line looks: five named styles, each with its fonts, colours,
 * accent rule and placement.
 */
object HookStyles {

    data class Style(
        val id: String,
        /** What the picker shows. */
        val label: String,
        /** What the picker shows underneath the label. */
        val note: String,
        /** Font family. */
        val font: String,
        /** Font family for Devanagari text. */
        val fontDeva: String,
        /** Whether the line is set in capitals. */
        val upper: Boolean,
        /** Base colour, hex. */
        val color: String,
        /** Accent colour, hex, or "clip" to use the clip's own accent. */
        val accent: String,
        /** How many of the line's words take the accent. */
        val accentWords: Int,
        /** Whether the line is set left instead of centred. */
        val alignLeft: Boolean,
        /** Where the line's box starts, as a fraction of the frame's height. */
        val boxY: Double,
    )

    /**
     * The first style is the fallback in of(). The arguments are positional, in the order the
     * Style fields are declared.
     */
    val STYLES = listOf(
        Style("punch", "Punch", "Heavy capitals, the last words in colour",
            "thebold", "teko", true, "#FFFFFF", "clip", 2, false, 0.10),
        Style("clean", "Clean", "Calm and rounded, for talks and classes",
            "poppins", "poppinshindi", false, "#FFFFFF", "clip", 1, false, 0.10),
        Style("marker", "Marker", "Handwriting in yellow, for stories and comedy",
            "caveat", "kalam", false, "#FFE14D", "#FFE14D", 0, false, 0.10),
        Style("headline", "Headline", "A tall headline set left, for podcasts and news",
            "anton", "teko", true, "#FFFFFF", "clip", 2, true, 0.08),
        Style("stream", "Stream", "Loud and yellow, for streams and gaming",
            "luckiest", "teko", true, "#FFE600", "#FFFFFF", 2, false, 0.10),
    )
    val IDS = STYLES.map { it.id }

    fun isStyle(v: String?) = v != null && v in IDS
    /**
     * A null or unknown id gives "punch".
     */
    fun of(id: String?) = STYLES.firstOrNull { it.id == id } ?: STYLES[0]

    /** One line: ≤7 words, ≤60 chars, no hashtags, no quotes, no exclamation
     *  marks, no dashes. */
    fun line(text: String?): String {
        var t = text ?: ""
        // This removes straight and curly quotes, guillemets and both exclamation marks.
        t = t.replace("[\u201c\u201d\"\u00ab\u00bb!\u00a1]".toRegex(), "")
        // The whole hashtag is dropped, its word included, not just the '#'.
        t = t.replace("#[\\p{L}\\p{N}_]+".toRegex(), "")
        // A dash and the space around it become one space, so "well-known" counts as two words.
        t = t.replace("\\s*[-\u2013\u2014]+\\s*".toRegex(), " ")
        // Words are capped before characters, so the 60-character cut can split a word. trim drops
        // a trailing space.
        return t.split("\\s+".toRegex())
            .filter { it.isNotEmpty() }.take(7).joinToString(" ")
            .take(60).trim()
    }

    /** Where the accent starts in `words`: the trailing accentWords words take
     *  it; a style with no accent words returns `words`, so none take it. */
    fun accentFrom(style: Style, words: Int): Int =
        if (style.accentWords > 0) maxOf(0, words - style.accentWords) else words

    /** What the accent actually IS for this clip. "clip" takes the clip's own
     *  accent when it is a #RRGGBB colour, else amber. */
    fun accentOf(style: Style, clipAccent: String?): String =
        if (style.accent == "clip")
            /**
             * Only the six-digit form is accepted. Shorthand like "#FFF", eight-digit colours and
             * null all fall back to amber.
             */
            clipAccent?.takeIf { it.matches(Regex("^#[0-9a-fA-F]{6}$")) } ?: "#F59E0B"
        else style.accent

    /** The offers the picker renders: the current hook first, then the
     *  options; blanks dropped, duplicates removed. */
    fun offered(hook: String?, options: List<String>): List<String> =
        (listOf(hook ?: "") + options).filter { it.isNotBlank() }.distinct()
}
