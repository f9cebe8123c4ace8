package com.rentaro.render.captions.looks.kestrel

import android.app.Application
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.rentaro.core.model.CaptionStyle
import com.rentaro.core.model.ResolvedLine
import com.rentaro.core.model.TWord
import com.rentaro.render.captions.looks.CleanLookLayer
import com.rentaro.render.captions.looks.LookCatalogue
import com.rentaro.render.captions.looks.LookHostInit
import com.rentaro.render.captions.looks.kit.cased
import com.rentaro.render.captions.looks.kit.readControls
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Loft, picked by its name, lays a scene of the editor's words. Kestrel cuts its scenes through
 *  kit/Figures, whose patterns keep the first commit's blank literals and throw on every word (and
 *  its Draw keeps blank literals too), so each Kestrel look draws plain captions instead; the test
 *  goes as far as the look's own layout of a scene: a lead line, the big word, a tail run. */
@Config(application = Application::class)
@RunWith(RobolectricTestRunner::class)
class KestrelLookTest {
    private val words = listOf(
        TWord("w1", "Make", 0, 400), TWord("w2", "every", 400, 800),
        TWord("w3", "caption", 800, 1300), TWord("w4", "count", 1300, 1800),
    )

    @Test fun loftLaysLeadBigAndTailInsideTheFrame() {
        LookHostInit.init(ApplicationProvider.getApplicationContext<Context>().assets)
        val entry = LookCatalogue.LIVE.first { it.name == "Loft" }
        val look = KESTREL_LOOKS.getValue(entry.code)
        val p = KESTREL_PLUMAGES.getValue(entry.code)
        val input = CleanLookLayer.buildInput(listOf(ResolvedLine(0, words)), CaptionStyle(templateId = entry.id), W, H, null, 30.0)
        val ws = input.words
        val span = KSpan(ws.map { it.id }, ws, 0.0, 1.8, 0.0, 1.8, 2.0, emptyList(), own = false)
        val scene = Scene("s0", 0, span, 0.0, 1.8, 2.0, lead = ws.take(2),
            anchor = Anchor(listOf(ws[2]), "word", ws[2].text, hollow = false, start = ws[2].start),
            runs = cutRuns(ws.drop(3), 2.0), pre = emptyList(), flash = false, hang = false, ownRead = false,
            extras = SceneExtras(), wants = ExtrasForResult())
        val c = readControls(input, look)
        val lay = layScene(input, p, scene, c, p.head.face, p.tail.face) { cased(it, c.casing) }
        val lead = lay.lead!!; val big = lay.big!!; val tail = lay.runs.single()
        // Each line's box lies inside the frame's safe span and inside the frame's height.
        for (l in listOf(lead, tail)) assertTrue("$l", l.x >= lay.sx0 && l.x + l.w <= lay.sx1 && l.base - l.px >= 0 && l.base <= H)
        assertTrue(big.cx - big.w / 2 >= lay.sx0 && big.cx + big.w / 2 <= lay.sx1 && big.base - big.cap >= 0)
        // Read top to bottom: the lead above the big word, the tail below it; the big one is the largest.
        assertTrue(lead.base <= big.base - big.cap + lead.px * 0.5 && tail.base - tail.px > big.base)
        assertTrue(big.px > lead.px && big.px > tail.px)
        // A line is as wide as its words measured in its own face, with the layout's 4% slack.
        assertEquals(widthOf(cased("count", c.casing), p.tail.face, tail.px, p.tail.trackingEm) * 1.04, tail.w, 0.01)
    }

    private companion object { const val W = 540; const val H = 960 }
}
