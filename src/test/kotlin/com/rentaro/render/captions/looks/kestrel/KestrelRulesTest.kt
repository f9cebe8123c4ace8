package com.rentaro.render.captions.looks.kestrel

import com.rentaro.render.captions.looks.contract.CleanWord
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** How Kestrel cuts a scene's tail into runs and which scene is on screen when. */
class KestrelRulesTest {
    /** Words 0.25 s apart, with the extra gaps given by index. */
    private fun words(text: String, gaps: Map<Int, Double> = emptyMap()): List<CleanWord> {
        var t = 0.0
        return text.split(" ").mapIndexed { i, s -> CleanWord("w$i", s, start = t, end = t + 0.2).also { t += 0.25 + (gaps[i] ?: 0.0) } }
    }
    private fun runs(ws: List<CleanWord>, max: Int = 6) = cutRuns(ws, 9.0, max).map { r -> r.words.joinToString(" ") { it.text } }

    @Test fun runsBreakAtPausesPunctuationAndTheirLength() {
        assertEquals(listOf("we bought land,", "then waited", "prices doubled."),
            runs(words("we bought land, then waited prices doubled.", gaps = mapOf(4 to 0.4))))
        assertEquals(listOf("one two three", "four five six", "seven"), runs(words("one two three four five six seven"), max = 3))
        // Words starting together are never split, even past the length.
        val together = words("one two three four").mapIndexed { i, w -> if (i == 3) w.copy(start = 0.52) else w }
        assertEquals(listOf("one two three four"), runs(together, max = 3))
        // Each run shows until the next one opens; the last until the scene closes.
        val rs = cutRuns(words("we bought land. then waited"), 9.0)
        assertEquals(listOf(0.0 to 0.75, 0.75 to 9.0), rs.map { it.open to it.close })
    }

    @Test fun theSceneOnScreenAtATime() {
        fun scene(i: Int, open: Double, close: Double) = Scene("s$i", i, KSpan(emptyList(), emptyList(), open, close, open, close, close, emptyList(), own = false),
            open, close, close, emptyList(), runs = emptyList(), pre = emptyList(), flash = false, hang = false, ownRead = false,
            extras = SceneExtras(), wants = ExtrasForResult())
        val scenes = listOf(scene(0, 0.0, 1.0), scene(1, 1.0, 2.0), scene(2, 3.0, 4.0))
        // Open is inclusive, close exclusive; a gap between scenes shows none.
        assertEquals("s1", sceneAt(scenes, 1.0)?.key)
        assertEquals("s0", sceneAt(scenes, 0.999)?.key)
        assertNull(sceneAt(scenes, 2.5))
        assertNull(sceneAt(scenes, -0.1))
        assertNull(sceneAt(scenes, 4.0))
    }
}
