package com.rentaro.render.captions.looksdata

import com.rentaro.core.model.TWord

object SlamPick {
    /**
     * The emphasized word's index in a token sequence: the first word with explicit
     * `emphasis` or AI highlight tier 2, else the last word. Returns `-1` for fewer than
     * three words, unless there are two and the second is at least 8 characters long.
     */
    fun index(ws: List<TWord>): Int {
        // One word, or two words with a short second word, get no emphasis.
        if (ws.size < 3 && (ws.size != 2 || ws[1].text.trim().length < 8)) return -1
        val k = ws.indexOfFirst { it.emphasis || it.aiTier == 2 }
        // With no marked word, the last word is the emphasized one.
        return if (k >= 0) k else ws.lastIndex
    }
}
