/*
 * Tests TimelineEdits' retiming, moving, splitting and text edits on one fixed project with four
 * words in two lines, and CaptionHitMath's press box, stage scale and touch target. Each edit
 * returns a Project; where the shown cases cannot apply, it is the very same instance, which
 * assertSame checks. spans flattens a project's words into start and end pairs, so a whole timing
 * can be compared in one assertion.
 */
package com.rentaro.core.edit

import com.rentaro.core.model.CaptionLine
import com.rentaro.core.model.Project
import com.rentaro.core.model.TWord
import com.rentaro.core.model.Transcript
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

/** The timeline's drag rules and the preview's caption hit maths that the editor's gestures rest on. */
class TimelineEditsAndCaptionHitMathTest {
    // Two lines: "a b" over 1000-2000, "c d" over 2000-3000.
    private val p = Project("p", "t", 0, 0, "/dev/null", 4000, 1080, 1920,
        transcript = Transcript(listOf(
            TWord("a", "a", 1000, 1500), TWord("b", "b", 1500, 2000),
            TWord("c", "c", 2000, 2500), TWord("d", "d", 2500, 3000),
        )),
        captions = listOf(CaptionLine(listOf("a", "b")), CaptionLine(listOf("c", "d"))))

    private fun spans(q: Project) = q.transcript!!.words.map { it.startMs to it.endMs }

    @Test
    fun `a dragged line edge rolls into its neighbour, rescales both, and keeps the minimum length`() {
        val rolled = TimelineEdits.retimeLineEdge(p, 0, false, 2500)
        assertEquals(listOf(1000L to 1750L, 1750L to 2500L, 2500L to 2750L, 2750L to 3000L), spans(rolled))
        // Past the neighbour's own minimum the edge stops MIN_LINE_MS before its end.
        val far = TimelineEdits.retimeLineEdge(p, 0, false, 9000)
        assertEquals(3000L - TimelineEdits.MIN_LINE_MS, far.transcript!!.words[1].endMs)
        assertEquals(3000L - TimelineEdits.MIN_LINE_MS to 3000L, far.transcript!!.words[2].startMs to far.transcript!!.words[3].endMs)
        // The first line's start stops at 0 and MIN_LINE_MS short of its end.
        assertEquals(2000L - TimelineEdits.MIN_LINE_MS, TimelineEdits.retimeLineEdge(p, 0, true, 5000).transcript!!.words[0].startMs)
        // Line index 7 does not exist, so p comes back unchanged.
        assertSame(p, TimelineEdits.retimeLineEdge(p, 7, true, 0))
    }

    @Test
    fun `words keep their length when moved and stop at their neighbours and the clip's end`() {
        // "b" sits between "a" and "c" with no gap on either side, so it cannot move.
        assertSame(p, TimelineEdits.moveWord(p, "b", 300))
        val last = TimelineEdits.moveWord(p, "d", 5000)
        // "d" keeps its 500 ms and stops at 4000, where the project ends.
        assertEquals(3500L to 4000L, last.transcript!!.words[3].let { it.startMs to it.endMs })
        // The -800 move from 1000 is held at the 1250 bound.
        assertEquals(1250L, TimelineEdits.moveClamp(TimelineEdits.Span(1000, 1500), -800, 1250, null, 0))
        // A word edge keeps MIN_WORD_MS and rolls the word beside it.
        val edge = TimelineEdits.retimeWordEdge(p, "b", true, 1000)
        // "b"'s start is dragged to 1000, so "a" keeps only MIN_WORD_MS and "b" starts where that
        // ends.
        assertEquals(listOf(1000L to 1000L + TimelineEdits.MIN_WORD_MS, 1000L + TimelineEdits.MIN_WORD_MS to 2000L), spans(edge).take(2))
    }

    @Test
    fun `split, add and retext place words by time and drop what empties`() {
        // The split falls before "d", the first word starting after 2400.
        assertEquals(listOf(listOf("a", "b"), listOf("c"), listOf("d")), TimelineEdits.splitAt(p, 2400).captions.map { it.wordIds })
        assertSame(p, TimelineEdits.splitAt(p, 2000))
        val inside = TimelineEdits.addWordAt(p, 1600, "x")
        assertEquals(listOf("a", "b", "n4"), inside.captions[0].wordIds)
        val gap = TimelineEdits.addCaptionAt(p, 3500, "late one")
        assertEquals(listOf("n4", "n5"), gap.captions.last().wordIds)
        // The two added words each take 320 ms with a 30 ms gap between them: 3500..3820 and
        // 3850..4170.
        assertEquals(listOf(3500L to 3820L, 3850L to 4170L), spans(gap).takeLast(2))
        // The new text is trimmed of surrounding spaces.
        assertEquals("B", TimelineEdits.editWordText(p, "b", "  B ").transcript!!.words[1].text)
        val gone = TimelineEdits.editWordText(TimelineEdits.editWordText(p, "a", " "), "b", "")
        assertEquals(listOf(listOf("c", "d")), gone.captions.map { it.wordIds })
        assertEquals(1, TimelineEdits.captionNear(p, 3900))
        assertEquals(-1, TimelineEdits.lineAt(p, 999))
    }

    @Test
    fun `a line or word set to a later span takes exactly that span`() {
        val line = TimelineEdits.setLineSpan(p, 1, 3200, 3800)
        assertEquals(3200L to 3800L, line.transcript!!.words[2].startMs to line.transcript!!.words[3].endMs)
        val word = TimelineEdits.setWordSpan(p, "d", 3200, 3600)
        assertEquals(3200L to 3600L, word.transcript!!.words[3].let { it.startMs to it.endMs })
    }

    @Test
    fun `a shift moves every word but none before zero or shorter than the floor`() {
        val early = TimelineEdits.shiftAll(p, -1900)
        // Shifting by -1900 would place "a" at -900..-400 and "b" at -400..100. Starts are clamped
        // to 0, "a" is held to SHIFT_MIN_MS, "b" becomes 0..100, and "c" and "d" move intact to
        // 100..600 and 600..1100.
        assertEquals(listOf(0L to TimelineEdits.SHIFT_MIN_MS, 0L to 100L, 100L to 600L, 600L to 1100L), spans(early))
    }

    @Test
    fun `a caption's press box grows to the touch minimum, pads vertically only, and the stage fits 640 by 480`() {
        // A 10 px tall box grows to 40 about its centre (95..135), then the pad adds 5 above and below.
        assertTrue(CaptionHitMath.inPressBox(50f, 91f, 0f, 110f, 100f, 120f, 5f, 40f))
        // y 89 lies above the padded top at 90.
        assertFalse(CaptionHitMath.inPressBox(50f, 89f, 0f, 110f, 100f, 120f, 5f, 40f))
        // x 101 lies right of the box's 100, and no horizontal pad is added.
        assertFalse(CaptionHitMath.inPressBox(101f, 115f, 0f, 110f, 100f, 120f, 5f, 40f))
        // Portrait 1080x1920 fits the stage by height (270 wide), landscape 1920x1080 by width (640).
        assertEquals(4f, CaptionHitMath.stageScale(1080, 1920), 0.001f)
        assertEquals(3f, CaptionHitMath.stageScale(1920, 1080), 0.001f)
        // With a third argument of 0, the result is 48 × 2 / 0.001 = 96000.
        assertEquals(48f * 2f / 0.001f, CaptionHitMath.touchTarget(48f, 2f, 0f), 1f)
    }
}
