/*
 * Checks Layout's box model on small element trees inside a 400x300 viewport: flex growth and
 * clamping, block stacking with margins and percentages, text wrapping, row-reverse placement,
 * font-stack fallback and hit-picking through Parts. Every case reads positions and sizes from the
 * returned Box tree. A single TextKit is shared, so text widths come from the same fonts in every
 * case.
 */
package com.rentaro.render.graphics

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.rentaro.render.graphics.dom.GEl
import com.rentaro.render.graphics.dom.GText
import com.rentaro.render.graphics.layout.Box
import com.rentaro.render.graphics.layout.Layout
import com.rentaro.render.graphics.text.GraphicsFonts
import com.rentaro.render.graphics.text.TextKit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = Application::class)
class LayoutRulesTest {
    /**
     * Built once per test instance and reused by every lay call.
     */
    private val tk = TextKit(GraphicsFonts.get(ApplicationProvider.getApplicationContext<Application>()))
    private fun el(tag: String, style: Map<String, Any?>, vararg kids: Any) =
        GEl(tag, style, emptyMap(), kids.map { if (it is String) GText(it) else it as GEl }, null)
    private fun lay(vararg nodes: GEl): Box = Layout(tk).run(nodes.toList(), 400f, 300f)

    @Test
    fun `flex shares the free space by grow and clamps by min and max`() {
        // The third item's basis of 0 grows but is clamped to 10% of 300 = 30. That leaves 270 for
        // a and b: their 50px bases use 100, and the remaining 170 is split 1:2, so a ends near
        // 106.7 and b near 163.3.
        val row = lay(el("div", mapOf("display" to "flex", "width" to 300, "height" to 50),
            el("div", mapOf("flexGrow" to 1, "flexBasis" to "50px")),
            el("div", mapOf("flexGrow" to 2, "flexBasis" to "50px")),
            el("div", mapOf("flexGrow" to 1, "flexBasis" to "0", "maxWidth" to "10%")))).kids.single()
        val (a, b, c) = row.kids
        assertEquals(30f, c.w, 0.5f)                 // 10% of 300, clamped
        assertEquals(270f, a.w + b.w, 0.5f)               // the rest goes to a and b, 1 : 2
        // (163.3 - 50) / (106.7 - 50) = 2, the ratio of the grow factors.
        assertEquals(2f, (b.w - 50f) / (a.w - 50f), 0.01f)
        assertEquals(a.x + a.w, b.x, 0.5f)
    }

    @Test
    fun `blocks stack with margins, percentages resolve against the parent, text wraps to the width`() {
        // The outer box is 50% of 400 = 200 wide including its 10px padding, leaving 180 for
        // content. The first child's 1em margin at font size 10 is 10px. A line height of 1.5 at
        // 16px gives 24px per line.
        val root = lay(el("div", mapOf("width" to "50%", "padding" to "10px"),
            el("div", mapOf("height" to 20, "marginBottom" to "1em", "fontSize" to 10)),
            el("div", mapOf("width" to "50%", "height" to 20)),
            el("div", mapOf("fontSize" to 16, "lineHeight" to 1.5), "word ".repeat(40).trim())))
        val outer = root.kids.single()
        assertEquals(200f, outer.w, 0.5f)            // border-box: padding inside the 50%
        val (first, second, text) = outer.kids
        assertEquals(10f, first.y - outer.y, 0.5f)
        assertEquals(first.y + 20f + 10f, second.y, 0.5f)
        assertEquals(90f, second.w, 0.5f)            // 50% of the 180px content box
        // Wrapped text may sit on the box itself or be spread over anonymous blocks, so lines from
        // either place are gathered.
        val lines = text.lines ?: text.anon?.flatMap { it.lines.orEmpty() }.orEmpty()
        assertTrue("wrapped into several lines: ${lines.size}", lines.size > 3)
        // Half a pixel of slack over the 180px content width.
        assertTrue(lines.all { it.w <= 180.5f })
        assertEquals(lines.size * 24f, text.h, 1f)
    }

    @Test
    fun `a flex item stretched after its first layout keeps one pass of anonymous blocks and inline rects`() {
        // Both items are stretched to the 80px row height after their first layout. The first
        // mixes a block child with loose text, which needs one anonymous block; the second holds
        // one backgrounded span, which gives one inline rect. A second pass that appended instead
        // of replacing would double either count.
        val row = lay(el("div", mapOf("display" to "flex", "width" to 300, "height" to 80),
            el("div", emptyMap(), el("div", mapOf("height" to 10)), "after"),
            el("div", emptyMap(), el("span", mapOf("backgroundColor" to "red"), "Hi")))).kids.single()
        val (mixed, inline) = row.kids
        assertEquals(1, mixed.anon!!.size)
        assertEquals(1, inline.kids.single().inlineRects!!.size)
    }

    @Test
    fun `a reversed flex row starts its first item at the right edge`() {
        // In a 300px reversed row, the first 50px item ends at the right edge (x 250) and the next
        // one sits just before it (x 200).
        val row = lay(el("div", mapOf("display" to "flex", "flexDirection" to "row-reverse", "width" to 300),
            el("div", mapOf("width" to 50)), el("div", mapOf("width" to 50)))).kids.single()
        val (a, b) = row.kids
        assertEquals(250f, a.x, 0.5f)
        assertEquals(200f, b.x, 0.5f)
        // The right margin is the main-start margin: it keeps the first item off the edge.
        val spaced = lay(el("div", mapOf("display" to "flex", "flexDirection" to "row-reverse", "width" to 300),
            el("div", mapOf("width" to 50, "marginRight" to 10)))).kids.single().kids.single()
        // A 10px right margin moves the first item in to 300 - 10 - 50 = 240.
        assertEquals(240f, spaced.x, 0.5f)
    }

    @Test
    fun `font stacks that part after their first two families measure in their own faces`() {
        // Measures "iiii" at 20px inside a flex row, so the span's width is its text width.
        fun widthIn(family: String) =
            lay(el("div", mapOf("display" to "flex"), el("span", mapOf("fontFamily" to family, "fontSize" to 20), "iiii"))).kids.single().kids.single().w
        // The two stacks agree on their first two families and differ only in the third, so
        // unequal widths show that the third family reaches measurement.
        assertNotEquals(widthIn("Foo, Bar, monospace"), widthIn("Foo, Bar, serif"), 0.5f)
    }

    @Test
    fun `a pick over an absolutely placed badge finds the badge, not the block painted under it`() {
        val badge = el("div", mapOf("position" to "absolute", "left" to 0, "top" to 0, "width" to 100, "height" to 100), "Badge")
        val card = el("div", mapOf("position" to "relative", "width" to 400, "height" to 300), badge,
            el("div", mapOf("width" to 400, "height" to 300), "Body"))
        // Finds the badge's entry by identity, not by equality, and takes its first key.
        val key = Parts.entries(listOf(card)).first { it.el === badge }.keys.first()
        // The point (50, 50) lies inside both the 100x100 badge and the 400x300 body block under
        // it; the absolutely placed badge has to win.
        assertEquals(key, Parts.pick(listOf(card), lay(card), 50f, 50f))
    }
}
