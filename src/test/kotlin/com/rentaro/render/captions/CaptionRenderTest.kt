/*
 * Draws caption layers from CaptionTemplates into real 540×960 bitmaps and checks where the pixels
 * land. The two fixed lines are spoken from 0 to 1300 ms and from 3000 to 3900 ms, leaving a gap.
 * inked counts pixels with alpha above 40 in a rectangle clamped to the bitmap, and
 * assertInkWhereLaidOut matches that ink against the word rectangles WordProbe reports. Tests
 * cover a named template, the placeholder used for unknown ids, blank frames in the gap, splitting
 * a blended line into its own layer, two-row mode and several looks picked by id.
 */
package com.rentaro.render.captions

import android.app.Application
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import androidx.test.core.app.ApplicationProvider
import com.rentaro.core.model.CaptionStyle
import com.rentaro.core.model.LineOverride
import com.rentaro.core.model.ResolvedLine
import com.rentaro.core.model.TWord
import com.rentaro.core.model.TextOverrides
import com.rentaro.render.FrameRenderer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Captions drawn through the template registry as the editor builds them, into real pixels. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CaptionRenderTest {
    private val w = 540
    private val h = 960
    private val lines = listOf(
        ResolvedLine(0, listOf(TWord("a", "MAKE", 0, 400), TWord("b", "THIS", 400, 800), TWord("c", "COUNT", 800, 1300, emphasis = true))),
        ResolvedLine(1, listOf(TWord("d", "RIGHT", 3000, 3400), TWord("e", "NOW", 3400, 3900))),
    )

    private fun layer(style: CaptionStyle, ls: List<ResolvedLine> = lines): FrameRenderer =
        CaptionTemplates.layer(ApplicationProvider.getApplicationContext(), ls, style, w, h)

    private fun frame(r: FrameRenderer, timeUs: Long): Bitmap =
        Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).also { r.draw(Canvas(it), timeUs) }

    private fun inked(b: Bitmap, l: Int, t: Int, r: Int, bt: Int): Int {
        var n = 0
        // The rectangle is clamped to the bitmap, so a word rectangle reaching past an edge counts
        // only real pixels.
        for (y in maxOf(0, t) until minOf(b.height, bt)) for (x in maxOf(0, l) until minOf(b.width, r)) if (Color.alpha(b.getPixel(x, y)) > 40) n++
        return n
    }

    /** Every word the layer reports has ink inside its rect, and no ink lies far from the words. */
    private fun assertInkWhereLaidOut(style: CaptionStyle, timeUs: Long, words: Int) {
        val r = layer(style)
        // At 900 ms, all three words of the first line are expected to report a rectangle.
        val hits = WordProbe.byWord(WordProbe.probe(r, timeUs))
        assertEquals(words, hits.size)
        val bmp = frame(r, timeUs)
        val total = inked(bmp, 0, 0, w, h)
        var inside = 0
        for (hit in hits) {
            // Bounds are floats cut to ints and the loop end is exclusive, so +1 keeps the last
            // row and column.
            val n = inked(bmp, hit.left.toInt(), hit.top.toInt(), hit.right.toInt() + 1, hit.bottom.toInt() + 1)
            assertTrue("no ink in ${hit.id}'s rect", n > 0)
            inside += n
        }
        // Ink may reach 24 px past the union of the word rectangles; any ink beyond that makes the
        // counts differ.
        val pad = 24
        val l = hits.minOf { it.left }.toInt() - pad; val t = hits.minOf { it.top }.toInt() - pad
        val rr = hits.maxOf { it.right }.toInt() + pad; val b = hits.maxOf { it.bottom }.toInt() + pad
        assertEquals("ink outside the laid-out words", total, inked(bmp, l, t, rr, b))
        assertTrue(inside > 0)
    }

    @Test
    fun `a template's words are painted where its layout puts them`() {
        assertInkWhereLaidOut(CaptionStyle(templateId = "hormozi"), 900_000L, 3)
    }

    @Test
    fun `an unknown template id still renders, through the placeholder`() {
        assertTrue(layer(CaptionStyle(templateId = "no_such_look")) is PlaceholderLayer)
        assertInkWhereLaidOut(CaptionStyle(templateId = "no_such_look"), 900_000L, 3)
    }

    @Test
    fun `between lines nothing is drawn and the frame key says so`() {
        val r = layer(CaptionStyle(templateId = "hormozi"))
        // 2.2 s falls between the first line's end at 1.3 s and the second line's start at 3.0 s.
        // The frame key there is -1 and the frame stays blank.
        assertEquals(-1L, r.frameKey(2_200_000L))
        assertEquals(0, inked(frame(r, 2_200_000L), 0, 0, w, h))
        assertTrue(r.frameKey(3_500_000L) != -1L)
    }

    @Test
    fun `a line with a blend mode is split into its own blended layer`() {
        // The override is keyed "d", the first word id of the second line.
        val style = CaptionStyle(templateId = "hormozi", lines = mapOf("d" to LineOverride(text = TextOverrides(blend = "screen"))))
        assertTrue(CaptionBlends.any(style, lines))
        // The lambda builds an ordinary layer for whichever lines it is given.
        val r = CaptionBlends.layer(style, lines) { layer(style, it) }
        assertTrue(r is BlendedCaptions)
        // Both the blended second line and the plain first line must still draw.
        assertTrue(inked(frame(r, 3_500_000L), 0, 0, w, h) > 0)
        assertTrue(inked(frame(r, 900_000L), 0, 0, w, h) > 0)
    }

    @Test
    fun `in two-line mode the last line has no dimmed copy of itself below`() {
        val ls = listOf(
            ResolvedLine(0, listOf(TWord("a", "MAKE", 0, 400), TWord("b", "THIS", 400, 1000))),
            ResolvedLine(1, listOf(TWord("c", "COUNT", 1100, 2000))),
        )
        val r = layer(CaptionStyle(templateId = "tabahi", rows = 2), ls)
        // At 1150 ms the last line is spoken just after the first ended; it looks as it does alone.
        assertEquals(inked(frame(r, 1_500_000L), 0, 0, w, h), inked(frame(r, 1_150_000L), 0, 0, w, h))
    }

    @Test
    fun `data looks chosen by name draw the spoken words`() {
        for (id in listOf("look_rudder", "look_driftwood", "look_yawl")) {
            val r = layer(CaptionStyle(templateId = id))
            assertTrue("$id drew nothing", inked(frame(r, 1_200_000L), 0, 0, w, h) > 0)
            // Each look must also leave the 2.2 s gap between lines blank.
            assertEquals("$id drew between lines", 0, inked(frame(r, 2_200_000L), 0, 0, w, h))
        }
    }

    @Test
    fun `kesar, archives and nimbu draw their captions`() {
        for (id in listOf("kesar", "archives", "nimbu")) {
            val bmp = frame(layer(CaptionStyle(templateId = id)), 1_200_000L)
            assertTrue("$id drew nothing", inked(bmp, 0, 0, w, h) > 0)
        }
    }
}
