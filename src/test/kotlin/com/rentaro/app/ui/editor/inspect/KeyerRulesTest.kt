/*
 * Checks the Keyer rules that inspector sliders use, with callbacks that record what is written
 * and where the playhead is sent. A keyer is built from a keyframe map and a playhead time;
 * change, state and has are then called on it, and the test fields show what came out.
 */
package com.rentaro.app.ui.editor.inspect

import com.rentaro.core.model.Keyframe
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The keyframe rules every inspector slider goes through (Keyer, as the inspectors build it). */
class KeyerRulesTest {
    private var written: Map<String, List<Keyframe>>? = null
    private var base: Float? = null
    private var sought: Long? = null

    /**
     * The write callback records the new keyframe map, and the seek callback records the time it
     * moves to.
     */
    private fun keyer(kf: Map<String, List<Keyframe>>?, t: Long) =
        Keyer(kf, t, 2000L, { written = it }, { sought = it })

    @Test fun aChangeWritesTheBaseUntilThePropIsKeyedThenKeysThePlayhead() {
        keyer(mapOf("x" to listOf(Keyframe(0, 1f))), 500).change("scale", 2f) { base = it }
        assertEquals(2f, base)
        assertNull(written)

        keyer(mapOf("scale" to listOf(Keyframe(0, 1f))), 500).change("scale", 2f) { base = it }
        assertEquals(listOf(Keyframe(0, 1f), Keyframe(500, 2f)), written!!["scale"])
    }

    @Test fun theDiamondStepsAndTogglesKeysWithinFortyMilliseconds() {
        val kf = mapOf("scale" to listOf(Keyframe(0, 1f), Keyframe(1000, 2f), Keyframe(1800, 3f)))
        // A playhead at 1030 ms is within 40 ms of the key at 1000 ms, so it counts as on that
        // key.
        val on = keyer(kf, 1030).state("scale", 1f)
        assertTrue(on.onKey)
        // The key under the playhead is neither the previous nor the next one.
        on.prev!!(); assertEquals(0L, sought)
        on.next!!(); assertEquals(1800L, sought)
        on.toggle()
        assertEquals(listOf(0L, 1800L), written!!["scale"]!!.map { it.t })

        // 1100 ms is 100 ms from the nearest key, so toggling adds a new key there instead.
        val off = keyer(kf, 1100).state("scale", 1f)
        assertFalse(off.onKey)
        off.toggle()
        assertEquals(1100L, written!!["scale"]!!.single { it.t !in setOf(0L, 1000L, 1800L) }.t)
    }

    @Test fun removingTheLastKeyLeavesTheFieldUnanimated() {
        // Toggling off the only key leaves an empty map, and has("scale") is then false.
        keyer(mapOf("scale" to listOf(Keyframe(400, 2f))), 400).state("scale", 1f).toggle()
        assertTrue(written!!.isEmpty())
        assertFalse(keyer(written, 400).has("scale"))
    }
}
