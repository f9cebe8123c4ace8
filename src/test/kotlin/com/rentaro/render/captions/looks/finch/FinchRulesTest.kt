package com.rentaro.render.captions.looks.finch

import com.rentaro.render.captions.looks.contract.CleanWord
import com.rentaro.render.captions.looks.contract.DrawInput
import com.rentaro.render.captions.looks.contract.FrameInfo
import org.junit.Assert.assertEquals
import org.junit.Test

/** How Finch cuts a talk into paragraphs and a paragraph's run into beats. */
class FinchRulesTest {
    /** Words 0.4 s apart, a pause of 1.2 s after the word at [pauseAt]; speaker "b" from [speakerFrom] on. */
    private fun words(text: String, pauseAt: Int = -1, speakerFrom: Int = Int.MAX_VALUE): List<CleanWord> {
        var t = 0.0
        return text.split(" ").mapIndexed { i, s ->
            CleanWord("w$i", s, start = t, end = t + 0.35, speaker = if (i >= speakerFrom) "b" else "a")
                .also { t += if (i == pauseAt) 1.6 else 0.4 }
        }
    }
    private fun input(ws: List<CleanWord>) = DrawInput(ws, frame = FrameInfo(540.0, 960.0, 30.0, "9:16"))
    private fun cut(ws: List<CleanWord>, atClauses: Boolean = false, maxLen: Double = 14.0) =
        cutParagraphs(ws, input(ws), atClauses, maxLen).map { p -> p.ids.map { id -> ws.first { it.id == id }.text } }
    private fun split(text: String, max: Int) =
        splitRun(words(text).mapIndexed { k, w -> PulseWord(w, k, big = false, small = false) }, max, false).map { it.size }

    @Test fun paragraphsBreakAtSentenceEndsPausesSpeakersClausesAndLength() {
        assertEquals(listOf(listOf("We", "bought", "land."), listOf("Then", "we", "waited"), listOf("prices", "doubled"), listOf("you", "see")),
            cut(words("We bought land. Then we waited prices doubled you see", pauseAt = 5, speakerFrom = 8)))
        // Clause ends break only when asked, and only once four words are in.
        val clauses = words("we waited, then we sold it, quickly")
        assertEquals(listOf(7), cut(clauses).map { it.size })
        assertEquals(listOf(6, 1), cut(clauses, atClauses = true).map { it.size })
        assertEquals(listOf(3, 3, 1), cut(clauses, maxLen = 3.0).map { it.size })
    }

    @Test fun runsSplitIntoNearEqualBeatsAtGoodCuts() {
        assertEquals(listOf(3), split("see the gardens", 3))
        // The fewest beats, near-equal, the longer ones later.
        assertEquals(listOf(2, 2, 3), split("big gardens bright lakes tall trees everywhere", 3))
        assertEquals(listOf(2, 3), split("we saw gardens with lakes", 3))
        // A clause end draws the cut; a word that cannot end a thought pushes it away.
        assertEquals(listOf(3, 2), split("we saw gardens, with lakes", 3))
        assertEquals(listOf(3, 2), split("see the gardens with lakes", 3))
    }
}
