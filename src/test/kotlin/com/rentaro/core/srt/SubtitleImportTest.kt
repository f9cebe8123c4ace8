/*
 * Tests subtitle import: cues are trimmed to the video's length, each cue's time is shared among
 * its words by weight, and replacing a project's captions drops the style overrides and sound
 * effects tied to the old words.
 */
package com.rentaro.core.srt

import com.rentaro.core.model.CaptionLine
import com.rentaro.core.model.CaptionStyle
import com.rentaro.core.model.LineOverride
import com.rentaro.core.model.Project
import com.rentaro.core.model.SfxInstance
import com.rentaro.core.model.TWord
import com.rentaro.core.model.Timeline
import com.rentaro.core.model.WordOverride
import org.junit.Assert.assertEquals
import org.junit.Test

class SubtitleImportTest {

    /**
     * In the weighted spread, 1000 ms less two 80 ms floors leaves 840 ms. Weight 2 of 8 takes 210
     * ms, so the first word ends at 1000 + 80 + 210 = 1290.
     */
    @Test
    fun `cues are fitted to the video and their words spread over each cue`() {
        val cues = listOf(
            SubtitleImport.Cue(0, 1000, "a"), SubtitleImport.Cue(4000, 9000, "b"), SubtitleImport.Cue(8000, 8500, "c"),
        )
        // "a" fits, "b" is cut from 9000 to the 8000 ms end, and "c" starts at the end, so it is
        // dropped.
        assertEquals(listOf(SubtitleImport.Cue(0, 1000, "a"), SubtitleImport.Cue(4000, 8000, "b")),
            SubtitleImport.cuesWithinVideo(cues, 8000))
        // Weights 2 and 6 share the 1000 ms after each word's 80 ms floor; the last word ends on the cue's end.
        assertEquals(listOf(1000L to 1290L, 1290L to 2000L), SubtitleImport.spreadInCue(listOf(2, 6), 1000, 2000))
        // A cue too short for the floor still gives every word at least 1 ms, in order.
        assertEquals(listOf(0L to 1L, 1L to 2L, 2L to 3L), SubtitleImport.spreadInCue(listOf(1, 1, 1), 0, 0))
    }

    @Test
    fun `replacing the captions forgets the styles and sounds keyed to the old words`() {
        // The old project holds a line override keyed "0", a word override keyed "1", sound "s1"
        // tied to word "1" and sound "s2" tied to no word.
        val p = Project(
            "p", "t", 0, 0, "/dev/null", 5000, 1080, 1920,
            style = CaptionStyle(lines = mapOf("0" to LineOverride(fontScale = 2f)), words = mapOf("1" to WordOverride())),
            timeline = Timeline(sfx = listOf(SfxInstance("s1", "whoosh", 100, wordId = "1"), SfxInstance("s2", "pop", 200))),
        )
        val words = listOf(TWord("1", "new", 0, 500))
        val q = SubtitleImport.replaceCaptions(p, words, listOf(CaptionLine(listOf("1"))))
        assertEquals(words, q.transcript!!.words)
        assertEquals(listOf(listOf("1")), q.captions.map { it.wordIds })
        assertEquals(emptyMap<String, LineOverride>(), q.style.lines)
        assertEquals(emptyMap<String, WordOverride>(), q.style.words)
        // "s1" goes even though the new word reuses id "1"; only the untied sound is kept.
        assertEquals(listOf("s2"), q.timeline.sfx.map { it.id })
    }
}
