/*
 * Plain JVM checks of the rules the caption engine uses: the two-row break index, splitting talk
 * into groups with a named cut reason, which line is active at a time, which word is emphasised,
 * the hero word in a Manifesto layout, Kesar colour dials and the small-word and Hinglish tests.
 * Each test calls one rule with hand-built words and compares its result.
 */
package com.rentaro.render.captions

import com.rentaro.core.model.ResolvedLine
import com.rentaro.core.model.TWord
import com.rentaro.render.captions.engine.KesarDials
import com.rentaro.render.captions.engine.LineClock
import com.rentaro.render.captions.engine.Manifesto
import com.rentaro.render.captions.engine.Rows
import com.rentaro.render.captions.looks.contract.CleanWord
import com.rentaro.render.captions.looks.kit.CAPTION_RULE
import com.rentaro.render.captions.looks.kit.WordClassOpts
import com.rentaro.render.captions.looks.kit.isSmallWord
import com.rentaro.render.captions.looks.kit.looksHinglish
import com.rentaro.render.captions.looks.kit.noEndAfter
import com.rentaro.render.captions.looks.kit.splitTalk
import com.rentaro.render.captions.looksdata.ImpactWord
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules the caption engine rests on: line breaking, word timing, emphasis picks. */
class CaptionRulesTest {
    /**
     * TWord times are in milliseconds, while cw builds CleanWord times in seconds.
     */
    private fun w(id: String, text: String, s: Long, e: Long, emph: Boolean = false) = TWord(id, text, s, e, emph)
    private fun cw(id: String, text: String, s: Double, e: Double, mark: Int = 0, speaker: String? = null) =
        CleanWord(id = id, text = text, start = s, end = e, userMark = mark, speaker = speaker)

    @Test
    fun `line breaking balances two rows and splits talk at sentences, pauses and speakers`() {
        // Four words break at index 2, two per row. A single word has no break, so the result is
        // -1.
        assertEquals(2, Rows.twoLineBreak(listOf(w("a", "one", 0, 1), w("b", "two", 1, 2), w("c", "three", 2, 3), w("d", "four", 3, 4))))
        assertEquals(-1, Rows.twoLineBreak(listOf(w("a", "alone", 0, 1))))
        val words = listOf(
            cw("1", "We", 0.0, 0.2), cw("2", "ship", 0.2, 0.4), cw("3", "today.", 0.4, 0.7),
            cw("4", "Then", 0.8, 1.0), cw("5", "we", 1.0, 1.1), cw("6", "rest", 1.1, 1.4),
            cw("7", "after", 3.0, 3.2), cw("8", "lunch", 3.2, 3.5),
            cw("9", "okay", 3.6, 3.8, speaker = "B"),
        )
        val groups = splitTalk(words, CAPTION_RULE)
        // The full stop after "today." does not cut here. The 1.6 s gap after "rest" cuts as a
        // pause, speaker B cuts again, and the last group ends with the talk.
        assertEquals(listOf(listOf("1", "2", "3", "4", "5", "6"), listOf("7", "8"), listOf("9")), groups.map { it.ids })
        assertEquals(listOf("pause", "speaker", "end"), groups.map { it.cut })
    }

    @Test
    fun `word timing picks the active line with its lead and tail, never past the next line`() {
        val lines = listOf(ResolvedLine(0, listOf(w("a", "x", 1000, 2000))), ResolvedLine(1, listOf(w("b", "y", 2050, 3000))))
        val clock = LineClock(lines)
        assertEquals(-1, clock.indexAt(900.0))
        assertEquals(0, clock.indexAt(930.0))
        assertEquals(0, clock.indexAt(2100.0))
        assertEquals(1, clock.indexAt(3100.0))
        assertEquals(-1, clock.indexAt(3130.0))
    }

    @Test
    fun `emphasis picks prefer the emphasised word, then the strongest content word`() {
        val line = listOf(w("a", "we", 0, 1), w("b", "Doubled", 1, 2), w("c", "revenue", 2, 3, emph = true))
        // The emphasised "revenue" wins. Without emphasis, "Doubled" beats the small word "we". A
        // lone "the" gives -1 unless the third flag is set.
        assertEquals(2, ImpactWord.pick(line, false, false))
        assertEquals(1, ImpactWord.pick(line.map { it.copy(emphasis = false) }, false, false))
        assertEquals(-1, ImpactWord.pick(listOf(w("a", "the", 0, 1)), false, false))
        assertEquals(0, ImpactWord.pick(listOf(w("a", "the", 0, 1)), false, true))
    }

    @Test
    fun `an emphasised first word stays the hero when the line does not vary`() {
        val words = listOf(Manifesto.Word("Money", emph = true), Manifesto.Word("is"), Manifesto.Word("not"),
            Manifesto.Word("everything"), Manifesto.Word("here"))
        // With vary off, the emphasised first word keeps the hero slot whatever the seed.
        assertEquals(0, Manifesto.layout(words, "seed", Manifesto.Options(vary = false)).heroIdx)
    }

    @Test
    fun `an overridden kesar main gives the shine even beside an accent`() {
        val d = KesarDials.resolve(mapOf("main" to "#0000FF"), accent = 0xFF00FF00.toInt())
        assertEquals(0xFF0000FF.toInt(), d.main)
        // The overridden blue main is mixed 38% toward white for the shine, and the green accent
        // does not change it.
        assertEquals(KesarDials.mix(d.main, 0xFFFFFFFF.toInt(), 0.38f), d.shine)
    }

    @Test
    fun `word classes know small words and hinglish`() {
        // The flag turns on Hinglish word lists: "hai" counts as small only with true.
        val en = WordClassOpts(false)
        assertTrue(isSmallWord("The", en))
        assertFalse(isSmallWord("hai", en))
        assertTrue(isSmallWord("hai", WordClassOpts(true)))
        // A trailing comma does not stop "of" from being a word a line cannot end after.
        assertTrue(noEndAfter("of,", en))
        assertTrue(looksHinglish(listOf("yeh", "video", "bahut", "accha", "hai")))
        assertFalse(looksHinglish(listOf("this", "video", "is", "great")))
    }
}
