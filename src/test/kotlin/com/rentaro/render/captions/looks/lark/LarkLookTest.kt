package com.rentaro.render.captions.looks.lark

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

/** A Lark look drawn the way the editor draws captions: the look picked by its id through
 *  CaptionTemplates, a frame painted into a Bitmap. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = Application::class)
@RunWith(RobolectricTestRunner::class)
class LarkLookTest {
    private val words = listOf(
        TWord("w1", "Make", 0, 400), TWord("w2", "every", 400, 800),
        TWord("w3", "caption", 800, 1300), TWord("w4", "count", 1300, 1800),
    )

    @Test fun beatInksItsWordsWhereTheLayoutPutsThem() {
        val ctx = ApplicationProvider.getApplicationContext<Context>()
        val layer = CaptionTemplates.layer(ctx, listOf(ResolvedLine(0, words)), CaptionStyle(templateId = "look_oriel"), W, H)
        val t = 1_500_000L
        val hits = WordProbe.byWord(WordProbe.probe(layer, t))
        assertEquals(setOf("w1", "w2", "w3", "w4"), hits.map { it.id }.toSet())
        // The beat's big word (Lark's pick: "caption") is laid large on its own row of the ledger,
        // the words before it above and the one after it below.
        val big = hits.maxBy { it.emPx }
        assertEquals("w3", big.id)
        assertTrue(hits.filter { it !== big }.all { it.emPx * 2 < big.emPx })
        assertTrue(hits.first { it.id == "w1" }.bottom <= big.top + 1f && hits.first { it.id == "w4" }.top >= big.bottom - 1f)

        val bmp = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888)
        layer.draw(Canvas(bmp), t)
        for (h in hits) assertTrue("no ink in ${h.id}'s box", inkIn(bmp) { x, y -> h.contains(x, y) } > 20)
        // The big word wears the look's red; the small words stay white.
        val red = { p: Int -> Color.red(p) > 150 && Color.green(p) < 60 && Color.blue(p) < 60 }
        assertTrue(inkIn(bmp, red) { x, y -> big.contains(x, y) } > 200)
        assertEquals(0, inkIn(bmp, red) { x, y -> hits.any { it !== big && it.contains(x, y) } })
        // Solid ink only inside the laid boxes, give or take a descender.
        assertEquals(0, inkIn(bmp) { x, y -> hits.none { it.contains(x, y, it.emPx * 0.15f) } })
    }

    private fun inkIn(bmp: Bitmap, colour: (Int) -> Boolean = { true }, where: (Float, Float) -> Boolean): Int {
        var n = 0
        for (y in 0 until H) for (x in 0 until W) {
            val p = bmp.getPixel(x, y)
            if (Color.alpha(p) > 160 && colour(p) && where(x + 0.5f, y + 0.5f)) n++
        }
        return n
    }

    private companion object { const val W = 540; const val H = 960 }
}
