/*
 * Chooses the word index that splits a list into two rows whose space-joined texts are closest in
 * length.
 */
package com.rentaro.render.captions.engine

import com.rentaro.core.model.TWord
import kotlin.math.abs

object Rows {
    fun twoLineBreak(ws: List<TWord>): Int {
        // Fewer than two words cannot split, so -1 means no break.
        if (ws.size < 2) return -1
        var best = 1; var bestDiff = Int.MAX_VALUE
        for (i in 1 until ws.size) {
            val a = ws.subList(0, i).joinToString(" ") { it.text }.length
            val b = ws.subList(i, ws.size).joinToString(" ") { it.text }.length
            // Strict < keeps the earliest split on ties: for "ab", "c", "de", splits 1 and 2 both
            // differ by 2, so 1 wins.
            val d = abs(a - b); if (d < bestDiff) { bestDiff = d; best = i }
        }
        return best
    }
}
