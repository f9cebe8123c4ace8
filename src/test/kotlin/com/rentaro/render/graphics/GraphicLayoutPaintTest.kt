/*
 * Builds element trees by hand, lays them out with Layout over a fixed viewport and paints the
 * resulting box tree onto a bitmap with Painter, then checks box positions and single pixels.
 * Layout and Painter share one TextKit made from GraphicsFonts, so text is measured and drawn with
 * the same fonts. The second case paints an SVG data URL on its own thread so that a hang shows up
 * as a failed assertion. The last case reads a Turbulence tile directly, without layout.
 */
package com.rentaro.render.graphics

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import androidx.test.core.app.ApplicationProvider
import com.rentaro.render.graphics.dom.GEl
import com.rentaro.render.graphics.dom.GText
import com.rentaro.render.graphics.layout.Layout
import com.rentaro.render.graphics.paint.Images
import com.rentaro.render.graphics.paint.Painter
import com.rentaro.render.graphics.paint.Turbulence
import com.rentaro.render.graphics.text.GraphicsFonts
import com.rentaro.render.graphics.text.TextKit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.net.URLEncoder
import kotlin.concurrent.thread
import kotlin.math.abs

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = android.app.Application::class)
class GraphicLayoutPaintTest {
    /**
     * Strings among the children become GText and every other child is cast to GEl, so passing
     * anything else throws; the last GEl argument is always null here.
     */
    private fun el(tag: String, style: Map<String, Any?>, vararg kids: Any, attrs: Map<String, Any?> = emptyMap()) =
        GEl(tag, style, attrs, kids.map { if (it is String) GText(it) else it as GEl }, null)

    @Test
    fun `a template's boxes are laid out from their CSS and painted`() {
        val ctx = ApplicationProvider.getApplicationContext<android.content.Context>()
        val tk = TextKit(GraphicsFonts.get(ctx))
        // In the 400x300 viewport, left 10% gives 40, top calc(50% - 40px) gives 150 - 40 = 110,
        // and width calc(100% - 40px) gives 360.
        val card = el("div", mapOf("position" to "absolute", "left" to "10%", "top" to "calc(50% - 40px)",
                "width" to "calc(100% - 40px)", "height" to 80, "padding" to "0 12px",
                "display" to "flex", "alignItems" to "center", "gap" to "8px",
                "background" to "linear-gradient(to right, #ff0000, #0000ff)", "borderRadius" to "12px"),
            el("div", mapOf("width" to "2em", "height" to "2em", "backgroundColor" to "rgb(0 255 0)", "fontSize" to 20)),
            el("span", mapOf("color" to "white", "fontSize" to "24px"), "Hello"),
            el("svg", mapOf("width" to 40, "height" to 40), el("circle", emptyMap(), attrs = mapOf("cx" to "20", "cy" to "20", "r" to "18", "fill" to "#ffff00")),
                attrs = mapOf("viewBox" to "0 0 40 40")),
        )
        val root = Layout(tk).run(listOf(card), 400f, 300f)
        val box = root.kids.single()
        assertEquals(40f, box.x, 0.5f)
        assertEquals(110f, box.y, 0.5f)
        assertEquals(360f, box.w, 0.5f)
        val square = box.kids.first()
        assertEquals(40f, square.w, 0.5f)      // 2em at 20px
        assertEquals(52f, square.x, 0.5f)      // 12px padding
        // The row runs from y 110 to 190 with its centre at 150, so a 40px square centred in it
        // starts at 130.
        assertEquals(130f, square.y, 0.5f)     // centred in the 80px row

        val bmp = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888)
        Painter(tk, Images(ctx)).paint(Canvas(bmp), root)
        // The square covers x 52..92 and y 130..170, so (70, 150) falls inside it.
        assertEquals(Color.GREEN, bmp.getPixel(70, 150))
        assertEquals(0, bmp.getPixel(20, 20))                 // outside the card
        // At 12px radius, the pixel one step in from the card's top-left corner lies outside the
        // arc.
        assertEquals(0, bmp.getPixel(41, 111))                // rounded corner left clear
        // The card spans x 40..400, so these two samples sit near its left and right ends of the
        // gradient.
        val nearLeft = bmp.getPixel(48, 180); val nearRight = bmp.getPixel(392, 180)
        assertTrue("gradient runs red to blue", Color.red(nearLeft) > 200 && Color.blue(nearRight) > 200)
        val svg = box.kids.last()
        // The circle is centred in a 40-unit viewBox with radius 18, so the box's centre pixel is
        // inside the fill.
        val c = bmp.getPixel((svg.x + svg.w / 2).toInt(), (svg.y + svg.h / 2).toInt())
        assertEquals("svg circle", Color.YELLOW, c)
    }

    @Test
    fun `an SVG picture draws the shapes after a CDATA style block and a path closed before a form feed`() {
        val ctx = ApplicationProvider.getApplicationContext<android.content.Context>()
        val tk = TextKit(GraphicsFonts.get(ctx))
        // The path data ends in a form feed after Z, and the style block is wrapped in CDATA; both
        // have to be passed over for the blue square to appear.
        val svg = "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"40\" height=\"40\">" +
            "<style><![CDATA[ path { stroke: none; } ]]></style>" +
            "<path d=\"M0 0H40V40H0Z\u000C\" fill=\"#0000ff\"/></svg>"
        // URLEncoder does form encoding and writes spaces as '+', which a data URL would keep as a
        // literal plus, so they are rewritten to %20.
        val src = "data:image/svg+xml," + URLEncoder.encode(svg, "UTF-8").replace("+", "%20")
        val root = Layout(tk).run(listOf(el("img", mapOf("width" to 40, "height" to 40), attrs = mapOf("src" to src))), 100f, 100f)
        val bmp = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)
        // Painting runs on its own thread and is joined for at most 30 seconds, so a parser that
        // loops fails the assertion below instead of stalling the run.
        val painting = thread { Painter(tk, Images(ctx)).paint(Canvas(bmp), root) }
        painting.join(30_000)
        assertFalse("painting never returned", painting.isAlive)
        assertEquals(Color.BLUE, bmp.getPixel(20, 20))
    }

    @Test
    fun `a stitched noise tile joins its edges to the opposite ones`() {
        val tile = Turbulence.tile(0.02f, 0.02f, 2, 3f, true, true, 64f, 64f, 1f)
        fun red(x: Int, y: Int) = Color.red(tile.getPixel(x, y))
        // Summed change between two columns and between the same two rows.
        fun step(a: Int, b: Int) = (0 until 64).sumOf { i -> abs(red(a, i) - red(b, i)) + abs(red(i, a) - red(i, b)) }
        // Column and row 63 sit beside 0 across the wrap, so with stitching the jump across that
        // seam should be of the same order as an ordinary one-pixel step; twice the step from 0 to
        // 1 is the allowed margin.
        assertTrue("across the seam ${step(63, 0)}, beside it ${step(0, 1)}", step(63, 0) < 2 * step(0, 1))
    }
}
