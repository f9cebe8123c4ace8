package com.rentaro.render.captions.looksdata

import com.rentaro.core.model.ResolvedLine
import kotlin.math.ceil

// Cuts each line into phrases of at most [most] words, sizes balanced so
// no short remainder is left at the end.
object PhraseCut {
    fun cut(lines: List<ResolvedLine>, most: Int = 3): List<Phrase> {
        val out = ArrayList<Phrase>()
        for (line in lines) {
            // Hidden words are dropped unless every word is hidden; then the whole line is kept.
            val words = line.words.filter { !it.hidden }.ifEmpty { line.words }
            if (words.isEmpty()) continue
            // Example: 7 words with most 3 gives n 3, size 2 and extra 1, so the phrases hold 3, 2
            // and 2 words.
            val n = ceil(words.size.toDouble() / most).toInt().coerceAtLeast(1)
            val size = words.size / n
            val extra = words.size % n
            var start = 0
            repeat(n) { k ->
                val len = size + if (k < extra) 1 else 0  // remainder goes to the front phrases
                out += Phrase(
                    caption = line.index,
                    index = out.size,
                    words = words.subList(start, start + len),
                    closesCaption = k == n - 1,
                    continues = k < n - 1,
                )
                start += len
            }
        }
        return out
    }
}
