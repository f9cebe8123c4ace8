/*
 * Tests CaptionEdits, AutoCuts and MainTrack on a 6000 ms project with five words. The words
 * include a pause between "hello", which ends at 1900, and "there.", which starts at 3000. Each
 * edit returns a new Project or track, or the very same instance when the edit cannot apply, which
 * assertSame checks.
 */
package com.rentaro.core.edit

import com.rentaro.core.model.CaptionLine
import com.rentaro.core.model.EditTools
import com.rentaro.core.model.MainTrack
import com.rentaro.core.model.Project
import com.rentaro.core.model.TWord
import com.rentaro.core.model.Transcript
import com.rentaro.core.model.outDurationMs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

class CaptionAndTimelineEditsTest {
    /**
     * 6000 is the source length that outDurationMs reports when no clips are cut; only the
     * transcript and captions vary between tests.
     */
    private fun project(vararg w: TWord, captions: List<CaptionLine> = emptyList()) =
        Project("p", "t", 0, 0, "/dev/null", 6000, 1080, 1920, transcript = Transcript(w.toList()), captions = captions)

    private val words = arrayOf(
        TWord("1", "So", 500, 900), TWord("2", "um", 1000, 1300),
        TWord("3", "hello", 1400, 1900), TWord("4", "there.", 3000, 3500),
        TWord("5", "Bye", 3600, 3900),
    )

    @Test
    fun `lines break at sentences and the word budget, and split, merge and delete reassign words`() {
        // With a budget of 3, "So um hello" fills one line. "there." ends a sentence, so "Bye"
        // starts a line of its own.
        val p = CaptionEdits.rebreak(project(*words, captions = listOf(CaptionLine(listOf("1", "2"), behind = true))), 3)
        assertEquals(listOf(listOf("1", "2", "3"), listOf("4"), listOf("5")), p.captions.map { it.wordIds })
        // A new line stays behind the subject only when its first word was behind before.
        assertEquals(listOf(true, false, false), p.captions.map { it.behind })
        assertEquals(3, p.style.wordsPerLine)

        val split = CaptionEdits.splitLine(p, 0, 1)
        assertEquals(listOf(listOf("1"), listOf("2", "3")), split.captions.take(2).map { it.wordIds })
        // Index 3 is the end of a three-word line, so the split would leave nothing on one side
        // and p comes back unchanged.
        assertSame(p, CaptionEdits.splitLine(p, 0, 3))
        // Merging the split line with the next one restores the captions exactly.
        assertEquals(p.captions, CaptionEdits.mergeWithNext(split, 0).captions)

        val deleted = CaptionEdits.deleteLine(p, 1)
        assertEquals(listOf("1", "2", "3", "5"), deleted.transcript!!.words.map { it.id })
        assertEquals(2, deleted.captions.size)
    }

    @Test
    fun `a nudged line moves rigidly and stops at its neighbours`() {
        val p = CaptionEdits.rebreak(project(*words), 3)
        // A 1000 ms nudge would put "there." at 4000..4500, past Bye's start at 3600, so it stops
        // at 3100..3600.
        val moved = CaptionEdits.nudgeLine(p, 1, 1000)
        // "there." (500 ms) may start no later than "Bye" starts minus its own length.
        assertEquals(3100L to 3600L, moved.transcript!!.words[3].let { it.startMs to it.endMs })
        val back = CaptionEdits.nudgeLine(p, 1, -5000)
        // Backwards, it stops at 1900, where "hello" ends.
        assertEquals(1900L, back.transcript!!.words[3].startMs)
    }

    @Test
    fun `auto cuts remove fillers and long pauses from the main track and undo cleanly`() {
        val on = project(*words).copy(tools = EditTools(pauseMode = "natural", fillerCut = true))
        val cut = AutoCuts.settle(on)
        assertEquals(
            listOf(350L to 1070L, 1230L to 2070L, 2830L to 4350L),
            cut.timeline.clips.map { it.inMs to it.outMs },
        )
        // The three kept pieces add up to 720 + 840 + 1520 = 3080 ms of output.
        assertEquals(720L + 840 + 1520, cut.outDurationMs())
        // Later pieces are joined to the piece before, so turning cuts off rejoins the whole source.
        assertEquals(listOf(null, "c_main", cut.timeline.clips[1].id), cut.timeline.clips.map { it.cutJoin })
        // Settling with default tools removes every clip, so the full 6000 ms source plays again.
        val off = AutoCuts.settle(cut.copy(tools = EditTools()))
        assertTrue(off.timeline.clips.isEmpty())
        assertEquals(6000L, off.outDurationMs())
    }

    @Test
    fun `cuts that would split a long recording past 400 clips drop none of it`() {
        val full = MainTrack.clipsOrFull(null, 1_000_000)
        // 450 short pauses leave 451 pieces.
        val track = AutoCuts.cutsToTrack(full, (1..450).map { AutoCuts.Cut(it * 2000L, it * 2000L + 500) })
        // The last piece still ends at the source's end.
        assertEquals(1_000_000L, track.last().outMs)
    }

    @Test
    fun `clips split and trim keep at least the minimum length`() {
        val full = MainTrack.clipsOrFull(null, 6000)
        // Returns the new list and the id of the new second piece.
        val (two, newId) = MainTrack.splitClip(full, full[0].id, 2000.0)
        assertEquals(listOf(0L to 2000L, 2000L to 6000L), two.map { it.inMs to it.outMs })
        // A split at 1950 would leave a 50 ms tail on the 0..2000 clip, under the minimum length,
        // so the list is returned as it was and no id comes back.
        val (same, none) = MainTrack.splitClip(two, two[0].id, 1950.0)
        assertSame(two, same)
        assertNull(none)
        // Drags the in edge of the 2000..6000 clip to 5990.
        val trimmed = MainTrack.trimClip(two, newId!!, true, 5990.0, 6000, null)
        // The in edge stops the minimum clip length before the out edge.
        assertEquals(6000L - MainTrack.MIN_CLIP_MS to 6000L, trimmed[1].let { it.inMs to it.outMs })
    }
}
