package com.rentaro.render.captions.looks.heron

import android.app.Application
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import androidx.test.core.app.ApplicationProvider
import com.rentaro.core.model.CaptionStyle
import com.rentaro.core.model.ResolvedLine
import com.rentaro.core.model.TWord
import com.rentaro.render.captions.CaptionTemplates
import com.rentaro.render.captions.WordProbe
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** A Heron look drawn the way the editor draws captions: the look picked by its id through
 *  CaptionTemplates, a frame painted into a Bitmap. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = Application::class)
@RunWith(RobolectricTestRunner::class)
class HeronLookTest {
    private val words = listOf(
        TWord("w1", "Make", 0, 400), TWord("w2", "every", 400, 800),
        TWord("w3", "caption", 800, 1300), TWord("w4", "count", 1300, 1800),
    )

    @Test fun posterSetInksItsWordsWhereTheLayoutPutsThem() {
        val ctx = ApplicationProvider.getApplicationContext<Context>()
        val layer = CaptionTemplates.layer(ctx, listOf(ResolvedLine(0, words)), CaptionStyle(templateId = "look_soffit"), W, H)
        val t = 1_500_000L
        val hits = WordProbe.byWord(WordProbe.probe(layer, t))
        assertEquals(setOf("w1", "w2", "w3", "w4"), hits.map { it.id }.toSet())
        // One word of the set is the big one, drawn at a larger size than the small line.
        val big = hits.maxBy { it.emPx }
        assertTrue(hits.filter { it !== big }.all { it.emPx * 2 < big.emPx })

        val bmp = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888)
        layer.draw(Canvas(bmp), t)
        for (h in hits) assertTrue("no ink in ${h.id}'s box", inkIn(bmp) { x, y -> h.contains(x, y) } > 20)
        // Solid ink only inside the laid boxes, give or take a descender.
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
