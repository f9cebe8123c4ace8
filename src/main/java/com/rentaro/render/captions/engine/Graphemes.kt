package com.rentaro.render.captions.engine

/** Unicode grapheme-cluster counting (the UAX #29 cores caption text needs:
 *  emoji ZWJ/modifier/flag sequences, combining marks, Indic conjuncts),
 *  with custom rules rather than java.text.BreakIterator. */
internal object Graphemes {

    // Viramas of Devanagari, Bengali, Gujarati, Oriya, Telugu and Malayalam —
    // the linkers GB9c joins across.
    private val LINKERS = intArrayOf(0x094D, 0x09CD, 0x0ACD, 0x0B4D, 0x0C4D, 0x0D4D)

    private fun linker(cp: Int) = cp in LINKERS

    /** Grapheme_Extend-and-more: GB9 combining marks/joiners/variation
     *  selectors/tag characters AND GB9b's spacing marks. Fitzpatrick
     *  modifiers are folded in so skin-tone emoji count as one cluster. */
    private fun extendLike(cp: Int): Boolean {
        if (cp == 0x200C || cp == 0x200D) return true
        if (cp in 0x1F3FB..0x1F3FF) return true
        if (cp in 0xE0020..0xE007F || cp in 0xFE00..0xFE0F) return true
        val t = Character.getType(cp).toByte()
        return t == Character.NON_SPACING_MARK || t == Character.COMBINING_SPACING_MARK
            || t == Character.ENCLOSING_MARK
    }

    /** GB9c continuing chars besides the linkers: ZWJ, nuktas and a few
     *  other InCB=Extend marks. */
    private fun incbExtend(cp: Int) =
        cp == 0x200D || cp in intArrayOf(
            0x093C, 0x09BC, 0x0ABC, 0x0B3C, 0x0C3C, 0x0D3B, 0x0D3C, 0x0C55, 0x0C56,
        ) || cp in 0x0951..0x0954

    fun count(cps: List<Int>): Int {
        // Empty input gives 0 clusters. Any other input starts at one cluster.
        if (cps.isEmpty()) return 0
        var n = 1
        var regional = 0
        // This is true while the text is in a consonant, (linker | extend)* run. A consonant that
        // follows a linker in that run stays in the same cluster.
        var inCb = consonant(cps[0])   // in an Indic GB9c sequence
        var sawLinker = false
        var pict = pictographic(cps[0])
        if (regional(cps[0])) regional++
        for (i in 1 until cps.size) {
            val a = cps[i - 1]
            val b = cps[i]
            // The rules are checked in order and the first match wins. CR LF is never split.
            val cut = if (a == 0x0D && b == 0x0A) false
                else if (extendLike(b)) false
                else if (prepend(a)) false
                else if (inCb && sawLinker && consonant(b)) false
                else if (a == 0x200D && pict && pictographic(b)) false
                else if (regional(a) && regional(b) && regional % 2 == 1) false
                else true
            if (cut) n++
            if (consonant(b)) { sawLinker = false; inCb = true }
            else if (inCb) {
                if (linker(b)) sawLinker = true
                else if (!incbExtend(b)) { inCb = false; sawLinker = false }
            } else { inCb = false; sawLinker = false }
            // Extend marks keep pict set, so emoji, skin tone, ZWJ, emoji still joins.
            if (pictographic(b)) pict = true
            else if (!extendLike(b)) pict = false
            regional = if (regional(b)) regional + 1 else 0
        }
        return n
    }

    // GB9c's consonant set from InCB=Consonant.
    private fun consonant(cp: Int): Boolean {
        if (cp in 0x0915..0x0939 || cp in 0x0958..0x095F || cp in 0x0978..0x097F) return true
        if (cp in 0x0995..0x09A8 || cp in 0x09AA..0x09B0 || cp == 0x09B2 ||
            cp in 0x09B6..0x09B9 || cp == 0x09DC || cp == 0x09DD || cp == 0x09DF ||
            cp == 0x09F0 || cp == 0x09F1 || cp in 0x0A95..0x0AA8 || cp in 0x0AAA..0x0AB0 ||
            cp == 0x0AB2 || cp == 0x0AB3 || cp in 0x0AB5..0x0AB9 || cp == 0x0AF9 ||
            cp in 0x0B15..0x0B28 || cp in 0x0B2A..0x0B30 || cp == 0x0B32 || cp == 0x0B33 ||
            cp in 0x0B35..0x0B39 || cp == 0x0B5C || cp == 0x0B5D || cp == 0x0B5F ||
            cp == 0x0B71) return true
        if (cp in 0x0C15..0x0C28 || cp in 0x0C2A..0x0C39 || cp in 0x0C58..0x0C5A) return true
        return cp in 0x0D15..0x0D3A
    }

    // Extended_Pictographic (stable core ranges).
    private fun pictographic(cp: Int) =
        cp in 0x1F000..0x1FAFF || cp in 0x2600..0x27BF || cp in 0x2300..0x23FF ||
            cp == 0xA9 || cp == 0xAE

    private fun prepend(cp: Int) =
        cp == 0x0D4E || cp in 0x600..0x605 || cp == 0x6DD || cp == 0x70F || cp == 0x110BD

    private fun regional(cp: Int) = cp in 0x1F1E6..0x1F1FF   // GB12/13 flags
}
