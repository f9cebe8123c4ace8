package com.rentaro.core.fonts

import java.awt.Font
import java.awt.font.FontRenderContext
import java.awt.geom.PathIterator
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** Fixtures: a DejaVu Sans subset (simple and composite glyphs) and the same font as WOFF2. */
class WoffTest {
    private fun res(name: String) = javaClass.getResourceAsStream("/com/rentaro/core/fonts/$name")!!.readBytes()

    /** Every point of the text's outline, as AWT reads the font. */
    private fun outline(sfnt: ByteArray): List<Double> {
        val font = Font.createFont(Font.TRUETYPE_FONT, sfnt.inputStream()).deriveFont(100f)
        val it = font.createGlyphVector(FontRenderContext(null, false, false), "Hello WOFF2, ÄÖÜ é & 123!")
            .outline.getPathIterator(null)
        val out = ArrayList<Double>(); val c = DoubleArray(6)
        while (!it.isDone) { val n = when (it.currentSegment(c)) { PathIterator.SEG_QUADTO -> 4; PathIterator.SEG_CLOSE -> 0; else -> 2 }; for (i in 0 until n) out += c[i]; it.next() }
        return out
    }

    @Test
    fun `a WOFF2 font comes back as the same glyphs`() {
        val ttf = res("dejavu-sub.ttf")
        val woff2 = res("dejavu-sub.woff2")
        assertEquals(Woff.Kind.WOFF2, Woff.kind(woff2))
        assertEquals(Woff.Kind.SFNT, Woff.kind(ttf))
        val back = Woff.toSfnt(woff2)!!
        assertEquals(Woff.Kind.SFNT, Woff.kind(back))
        val want = outline(ttf)
        assertEquals(true, want.size > 200)
        assertArrayEquals(want.toDoubleArray(), outline(back).toDoubleArray(), 1e-6)
        // A cut-off file does not decode.
        assertNull(Woff.toSfnt(woff2.copyOf(woff2.size / 2)))
    }
}
