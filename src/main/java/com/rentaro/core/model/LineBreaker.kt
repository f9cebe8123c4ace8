package com.rentaro.core.model

/**
 * Splits a sequence of words into caption lines. A line ends after a word when:
 * - the line holds [maxWords] words (clamped to 1..12),
 * - the word ends with sentence punctuation,
 * - the word ends with clause punctuation and the line has at least two words,
 * - the gap to the next word is at least [pauseMs],
 * - or it is the last word.
 */
object LineBreaker {
    /**
     * Trailing quotes or brackets still count, so (stop!) ends a sentence.
     */
    private val sentenceEnd = Regex("[.!?।॥]+[\"')\\]]*$")
    private val clauseEnd = Regex("[,;:]+[\"')\\]]*$")

    fun lines(words: List<TWord>, maxWords: Int, pauseMs: Long = 650): List<CaptionLine> {
        val cap = maxWords.coerceIn(1, 12)
        val out = mutableListOf<CaptionLine>()
        var buf = mutableListOf<String>()
        fun flush() {
            // Start a new list rather than clearing, because the stored CaptionLine keeps this
            // one.
            out.add(CaptionLine(buf)); buf = mutableListOf()
        }
        words.forEachIndexed { i, w ->
            buf.add(w.id)
            val next = words.getOrNull(i + 1)
            val gapAfter = if (next != null) next.startMs - w.endMs else 0L
            val atCap = buf.size >= cap
            val sentence = sentenceEnd.containsMatchIn(w.text)
            // A single word ending in a comma stays on its line.
            val clause = buf.size >= 2 && clauseEnd.containsMatchIn(w.text)
            val pauseBreak = gapAfter >= pauseMs
            when {
                // Each flush holds at least one word, and empty input yields no lines.
                next == null -> flush()
                atCap -> flush()
                sentence -> flush()
                clause -> flush()
                pauseBreak -> flush()
            }
        }
        return out
    }
}
