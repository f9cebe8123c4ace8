/*
 * Unit checks on the Css parser's pure functions: lengths with units and calc, colours packed as
 * ARGB ints, and the shorthands for box sides, shadows, filters, backgrounds, positions,
 * transforms and angles. Parsed values are compared directly against expected objects or resolved
 * numbers.
 */
package com.rentaro.render.graphics.css

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class CssTest {
    /**
     * Resolves against a 200px base, a 10px font size and a 1080x1920 root. With these, 2rem gives
     * 32 (16px per rem), 10vw gives 108 and 12pt gives 16 (1pt is 4/3 px).
     */
    private fun px(s: String, base: Float = 200f, fs: Float = 10f) =
        Css.parseLen(s)!!.resolve(base, fs, Css.RootSize(1080f, 1920f))

    @Test
    fun `lengths resolve their units against base, font size and viewport`() {
        assertEquals(12f, px("12px"), 0.001f)
        assertEquals(15f, px("1.5em"), 0.001f)
        assertEquals(32f, px("2rem"), 0.001f)
        assertEquals(50f, px("25%"), 0.001f)
        assertEquals(108f, px("10vw"), 0.001f)
        assertEquals(16f, px("12pt"), 0.001f)
        // calc: sums and plain-number factors, with the percentage kept apart
        assertEquals(180f, px("calc(100% - 20px)"), 0.001f)
        assertEquals(160f, px("calc(50% + 2 * 3em)"), 0.001f)
        assertTrue(Css.parseLen("auto")!!.auto)
        assertTrue(Css.parseLen("0%")!!.isPct)
        assertNull(Css.parseLen("12furlongs"))
        // A sum that adds a bare number to a length is rejected, so the whole value is null.
        assertNull(Css.parseLen("calc(10px + 2)"))
        assertEquals(7f, Css.len(7)!!.px, 0f)
    }

    @Test
    fun `colours read hex, functions and names as ARGB`() {
        // Short hex doubles each digit (f80 becomes ff8800) with full alpha. Eight-digit hex is
        // read as RRGGBBAA, so its last pair moves to the front.
        assertEquals(0xFFFF8800.toInt(), Css.color("#f80"))
        assertEquals(0x44112233, Css.color("#11223344"))
        // An alpha of .5 maps to 0x80.
        assertEquals(0x80FF0000.toInt(), Css.color("rgba(255, 0, 0, .5)"))
        assertEquals(0x800080FF.toInt(), Css.color("rgb(0 128 255 / 50%)"))
        assertEquals(0xFF00FF00.toInt(), Css.color("hsl(120, 100%, 50%)"))
        assertEquals(0xFFFFD700.toInt(), Css.color("Gold"))
        assertEquals(0, Css.color("transparent"))
        // currentColor cannot be resolved without an element, and two hex digits is no valid form,
        // so both give null.
        assertNull(Css.color("currentColor"))
        assertNull(Css.color("#12"))
        assertEquals(0x80, Css.alphaOf(0x80FF0000.toInt()))
    }

    @Test
    fun `shorthands split into their parts`() {
        // Two values repeat as top/bottom and left/right; with three values, the fourth copies the
        // second.
        assertEquals(listOf("1px", "2px", "1px", "2px"), Css.box4("1px 2px"))
        assertEquals(listOf("a", "b", "c", "b"), Css.box4("a b c"))

        // Only commas outside parentheses split the list, so the ones inside rgba stay with their
        // shadow. An inset shadow with no spread length gets 0.
        val (outer, inset) = Css.shadows("0 2px 4px rgba(0,0,0,.5), inset 1px 1px red")
        assertEquals(4f, outer.blur.px, 0f)
        assertEquals(0x80000000.toInt(), outer.color)
        assertTrue(inset.inset)
        assertEquals(0f, inset.spread.px, 0f)

        // 120% becomes the factor 1.2 and 0.5turn becomes 180 degrees; the unknown bogus(1) is
        // dropped.
        val f = Css.filters("blur(4px) brightness(120%) hue-rotate(0.5turn) url(#glow) bogus(1)")
        assertEquals(listOf(Css.Blur(Css.Len(4f)), Css.ColorFn("brightness", 1.2f), Css.ColorFn("hue-rotate", 180f), Css.UrlFilter("glow")), f)

        val (grad, pic, fill) = Css.background("linear-gradient(to top right, red, blue 80%), url('a.png') center / cover no-repeat, #fff")
        val g = grad.image as Css.Linear
        assertEquals(-1045f, g.angleDeg, 0f)
        assertEquals(80f, g.stops[1].pos!!.pct, 0f)
        assertEquals(Css.BgLayer(Css.Url("a.png"), null, "cover", "center", "no-repeat"), pic)
        // #fff is 0xFFFFFFFF, which reads as -1 when held in a signed Int.
        assertEquals(-1, fill.color)

        // right 10px on a 200 base gives 190; bottom 20% on 100 gives 100 - 20 = 80.
        val (x, y) = Css.position(listOf("right", "10px", "bottom", "20%"))
        assertEquals(190f, x.resolve(200f, 16f), 0.001f)
        assertEquals(80f, y.resolve(100f, 16f), 0.001f)
        assertEquals(listOf("translate", "rotate"), Css.transformFns("translate(10px, 20%) rotate(45deg)").map { it.name })
        assertEquals(90f, Css.angle("0.25turn")!!, 0.001f)
    }

    @Test
    fun `a background image url keeps its slashes`() {
        // The unquoted URL keeps its slash; only the spaced slash later in the value separates
        // position from size.
        assertEquals(Css.BgLayer(Css.Url("img/a.png"), null, "cover", "center", null),
            Css.background("url(img/a.png) center / cover").single())
    }

    @Test
    fun `a background colour given as a function after the image is kept`() {
        // rgb(...) written after the image is read as the layer's colour, as ARGB 0xFFFF0000.
        assertEquals(Css.BgLayer(Css.Url("a.png"), 0xFFFF0000.toInt(), null, null, null),
            Css.background("url(a.png) rgb(255, 0, 0)").single())
    }
}
