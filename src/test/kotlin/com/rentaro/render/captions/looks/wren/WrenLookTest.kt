package com.rentaro.render.captions.looks.wren

import android.app.Application
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import androidx.test.core.app.ApplicationProvider
import com.rentaro.core.model.CaptionStyle
import com.rentaro.core.model.ResolvedLine
import com.rentaro.core.model.TWord
import com.rentaro.render.FrameRenderer
import com.rentaro.render.captions.WordProbe
import com.rentaro.render.captions.looks.AllLooks
import com.rentaro.render.captions.looks.CleanLookLayer
import com.rentaro.render.captions.looks.LookCatalogue
import com.rentaro.render.captions.looks.LookHostInit
import com.rentaro.render.captions.looks.dom.DomPainter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** A Wren look picked by its name and drawn by its own engine into a Bitmap. Every Wren look
 *  declares a unicode-range font, and LookFonts' range parsing keeps the first commit's blank
 *  literals, so a CleanLookLayer for one cannot be built; the look's frame is painted here by the
 *  layer's painter from the input the layer would give it. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = Application::class)
@RunWith(RobolectricTestRunner::class)
class WrenLookTest {
    private val words = listOf(
        TWord("w1", "Make", 0, 400), TWord("w2", "every", 400, 800),
        TWord("w3", "caption", 800, 1300), TWord("w4", "count", 1300, 1800),
    )

    @Test fun lanternInksItsStackWhereTheLayoutPutsIt() {
        val ctx = ApplicationProvider.getApplicationContext<Context>()
        LookHostInit.init(ctx.assets)
        val entry = LookCatalogue.LIVE.first { it.name == "Lantern" }
        val look = AllLooks.cleanLookFor(entry.code)!!
        val input = CleanLookLayer.buildInput(listOf(ResolvedLine(0, words)), CaptionStyle(templateId = entry.id), W, H, null, 30.0)
        val layer = object : FrameRenderer {
            override fun draw(canvas: Canvas, timeUs: Long) {
                val f = look.draw(input, timeUs / 1e6)
                DomPainter.paint(canvas, f.behind, W.toFloat(), H.toFloat())
                DomPainter.paint(canvas, f.front, W.toFloat(), H.toFloat())
            }
        }
        val t = 1_500_000L
        val hits = WordProbe.byWord(WordProbe.probe(layer, t))
        assertEquals(listOf("w1", "w2", "w3", "w4"), hits.map { it.id })
        // Wren's pick for these words is the closing "count": it is set large, the rest stacked above it.
        val big = hits.maxBy { it.emPx }
        assertEquals("w4", big.id)
        assertTrue(hits.filter { it !== big }.all { it.emPx * 1.3f < big.emPx && it.cy < big.cy })

        val bmp = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888)
        layer.draw(Canvas(bmp), t)
        for (h in hits) assertTrue("no ink in ${h.id}'s box", inkIn(bmp) { x, y -> h.contains(x, y) } > 20)
        assertEquals(0, inkIn(bmp) { x, y -> hits.none { it.contains(x, y, it.emPx * 0.15f) } })
    }

    private fun inkIn(bmp: Bitmap, where: (Float, Float) -> Boolean): Int {
        var n = 0
        for (y in 0 until H) for (x in 0 until W)
            if (Color.alpha(bmp.getPixel(x, y)) > 160 && where(x + 0.5f, y + 0.5f)) n++
        return n
    }

    private companion object { const val W = 540; const val H = 960 }
}
