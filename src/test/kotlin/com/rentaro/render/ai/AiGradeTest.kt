/*
 * Checks AiGrade.frame, which returns null when no AI stage is on, or a result whose mask ORs
 * together the AiCompose bits for each stage that is on. Each case turns on one input, such as
 * denoise, a chroma key or flicker data, and checks the mask and the values carried with it.
 */
package com.rentaro.render.ai

import com.rentaro.core.model.ChromaKey
import com.rentaro.core.model.ClipAi
import com.rentaro.core.model.Flicker
import com.rentaro.core.model.LookSettings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Which AI stages the clip grade runs for a frame: the bits the GPU pass branches on. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class AiGradeTest {
    private val grade = AiGrade()
    /**
     * Fixes the other arguments to null, 0, 0.0 and a 16:9 aspect, so only the look and the AI
     * data vary.
     */
    private fun frame(look: LookSettings? = null, ai: ClipAi? = null) = grade.frame(look, ai, null, 0, 0.0, 16.0 / 9)

    @Test fun `a frame gets only the stages its look and AI data turn on`() {
        assertNull("a plain clip runs no AI stage", frame())
        assertNull("denoise at 0.5 or under is off", frame(LookSettings(adj = mapOf("denoise" to 0.4f))))
        // A look value of 40 comes out as 0.4, so the adjustment is scaled down by 100 before use.
        // A raw 0.4 is therefore under the 0.5 cut-off.
        val dn = frame(LookSettings(adj = mapOf("denoise" to 40f)))!!
        assertEquals(AiCompose.DENOISE, dn.mask); assertEquals(0.4f, dn.denoise, 1e-6f)
        // A key and flicker gains together set both bits at once.
        val keyed = frame(ai = ClipAi(key = ChromaKey("#00ff00", amt = 50f), flicker = Flicker(listOf(0L, 1000L), g = listOf(1.0, 1.2))))!!
        assertEquals(AiCompose.KEY or AiCompose.FLICK, keyed.mask); assertNotNull(keyed.key)
        assertNull("a key of 0.1 or less is off", frame(ai = ClipAi(key = ChromaKey("#00ff00", amt = 0.1f))))
        assertNull("a key colour that is not #RRGGBB is off", frame(ai = ClipAi(key = ChromaKey("green", amt = 50f))))
    }
}
