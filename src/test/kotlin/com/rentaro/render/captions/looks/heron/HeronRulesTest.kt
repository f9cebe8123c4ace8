package com.rentaro.render.captions.looks.heron

import com.rentaro.render.captions.looks.contract.CleanWord
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** How Heron cuts a talk into sets, each around one big word. */
class HeronRulesTest {
    private fun words(text: String) = text.split(" ").mapIndexed { i, s -> CleanWord("w$i", s, start = i * 0.4, end = i * 0.4 + 0.35) }

    @Test fun setsTileTheTalkAroundOneBigWordEach() {
        val ws = words("Last month we sold 12 flats. Buyers loved every rooftop garden view")
        val bigs = pickSetBigs(ws)
        // A figure outranks every plain word, and small words are never big.
        assertTrue(ws.indexOfFirst { it.text == "12" } in bigs)
        assertTrue(bigs.none { ws[it].text in setOf("we", "Last") })
        val sets = cutSets(ws, bigs)
        // The sets cover the words in order with no gap or overlap, one big each, within the ceiling.
        assertEquals(0, sets.first().from)
        assertEquals(ws.size - 1, sets.last().to)
        sets.zipWithNext { a, b -> assertEquals(a.to + 1, b.from) }
        assertEquals(bigs, sets.map { it.big })
        assertTrue(sets.all { it.big in it.from..it.to && it.to - it.from + 1 <= SET_MAX })
        // A sentence end is where a set stops.
        assertTrue(sets.any { ws[it.to].text == "flats." })
    }

    @Test fun wordsPerCaptionSetTheSetSize() {
        assertEquals(SetSizesResult(SET_WORDS, SET_MAX), setSizes(null))
        // Two lines hold 1.75 times as many: 3 a caption gives an aim of 5 and a ceiling of 7.
        assertEquals(SetSizesResult(5, 7), setSizes(com.rentaro.render.captions.looks.contract.TemplateDress(wordsPerCaption = 3, lines = 2)))
    }
}
