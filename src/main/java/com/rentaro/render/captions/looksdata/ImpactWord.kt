package com.rentaro.render.captions.looksdata

import com.rentaro.core.emphasis.Emphasis
import com.rentaro.core.model.TWord

/** Small words a flow row never sets in capitals. */
internal val FLOW_SMALL: Set<String> = setOf(
    "a", "an", "the", "of", "to", "in", "on", "at", "by", "for", "and", "or", "but", "is", "are", "was",
    "it", "as", "so", "if", "be", "with", "from", "that", "this", "my", "your", "we", "i",
)

/**
 * The impact word of a headline line: the word that goes big. An emphasised (or spot) word wins;
 * otherwise the word the emphasis scorer rates highest.
 */
internal object ImpactWord {
    private val NOT_LETTER = Regex("[^\\p{L}\\p{N}]")

    /** Lower-cased letters and digits of [text]: "World's," gives "worlds". */
    fun letters(text: String): String = text.lowercase().replace(NOT_LETTER, "")

    /** How strongly [w] asks to be the impact word; 0 when it never should. */
    fun rank(w: TWord): Int {
        if (w.emphasis || w.spot) return EMPHASIS_RANK
        return Emphasis.score(w.text, 1, false).coerceAtLeast(0)
    }

    /**
     * Index of the impact word of [ws], or -1. Equal ranks go to the earlier word, or the later one
     * with [tieLast]; when no word ranks, [fallbackLongest] picks the longest word.
     */
    fun pick(ws: List<TWord>, tieLast: Boolean, fallbackLongest: Boolean): Int {
        var best = -1
        var bestRank = 0
        for (i in ws.indices) {
            val r = rank(ws[i])
            if (r > bestRank || (r == bestRank && r > 0 && tieLast)) { best = i; bestRank = r }
        }
        if (best >= 0 || !fallbackLongest || ws.isEmpty()) return best
        return ws.indices.maxByOrNull { letters(ws[it].text).length } ?: -1
    }

    private const val EMPHASIS_RANK = 1000
}
