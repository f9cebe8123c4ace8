package com.rentaro.render.aiedits

import android.graphics.ColorMatrix
import android.graphics.RectF
import com.rentaro.render.FrameRenderer
import com.rentaro.render.graphics.dom.GEl
import com.rentaro.render.graphics.dom.GNode
import com.rentaro.render.graphics.dom.GText
import com.rentaro.render.graphics.layout.Box
import com.rentaro.render.graphics.paint.Painter
import kotlin.jvm.internal.Ref
import kotlin.math.abs
import kotlin.math.max

class EditsRenderer : FrameRenderer {

    companion object {
        private val FOREIGN_KEYS: Set<String>
        private val FO_ATTRS: Set<String>
        private val URL_REF: Regex
    }

    private val painter: Painter
    private val perf: Perf

    private class Foreign(val fo: GEl, val rect: RectF, val color: ColorMatrix, val clip: Boolean = false)

    /**
     * The single foreignObject placement of [svg] when exactly one footage element sits at time [t];
     * [bad] is invoked whenever the shape can't be used as is.
     */
    private fun foreignOf(box: Box, svg: GEl, t: Double, bad: () -> Unit): Foreign? {
        val hits = Ref.IntRef()
        val refused = Ref.BooleanRef()
        foreignOfScan(refused, t, hits, svg, 0)
        if (refused.element) {
            bad()
            return null
        }
        /**
         * No footage element at t means there is nothing to place, and this is not reported
         * through bad.
         */
        if (hits.element == 0) return null
        val foreign = foreignPlace(box, svg)
        if (hits.element == 1 && foreign != null) return foreign
        /**
         * More than one footage element near t, or a shape foreignPlace rejects, is reported
         * through bad; with several hits the placement is still returned.
         */
        bad()
        return foreign
    }

    private fun foreignOfScan(refused: Ref.BooleanRef, t: Double, hits: Ref.IntRef, el: GEl, depth: Int) {
        // The scan stops below depth 40, so deeper footage or hosted elements are neither counted
        // nor refused.
        if (depth > 40) return
        when (el.tag) {
            "rentaro-footage" -> {
                val f = el.attrNum("data-ft")?.toDouble()
                // A footage element without data-ft refuses the whole svg; one counts as a hit
                // within 0.05 of t either way.
                if (f == null) { refused.element = true } else if (kotlin.math.abs(f - t) <= 0.05) hits.element += 1
            }
            // Hosted elements rule out the foreign placement.
            "rentaro-person", "rentaro-clip" -> { refused.element = true }
        }
        for (c in el.children) if (c is GEl) foreignOfScan(refused, t, hits, c, depth + 1)
    }

    /**
     * perf.no receives the negated code, so 156 is recorded as -156.
     */
    private fun noF(at: Int): Foreign? { perf.no(-at); return null }

    /** Children of [el] without whitespace-only text nodes. */
    private fun foreignPlaceKidsOf(el: GEl): List<GNode> =
        el.children.filter { it !is GText || it.text.isNotBlank() }

    private fun foreignPlace(box: Box, svg: GEl): Foreign? {
        // defs siblings are ignored; exactly one other element child must remain.
        val top = foreignPlaceKidsOf(svg).filter { it !is GEl || it.tag != "defs" }
            .singleOrNull() as? GEl ?: return noF(156)
        if (top.tag != "foreignObject") return noF(157)
        // Only allow-listed style keys and attributes are accepted on the foreignObject.
        if (top.style.keys.any { it !in FOREIGN_KEYS }) return noF(157)
        val fx = top.attrNum("x") ?: 0f
        val fy = top.attrNum("y") ?: 0f
        val fw = top.attrNum("width") ?: return noF(159)
        val fh = top.attrNum("height") ?: return noF(159)
        if (fw <= 0f || fh <= 0f) return noF(160)
        if (top.attrs.keys.any { it !in FO_ATTRS }) return noF(160)
        val kid = foreignPlaceKidsOf(top).singleOrNull() as? GEl ?: return noF(161)
        val fp = foreignPlaceKidsOf(kid).singleOrNull() as? GEl ?: return noF(162)
        // The accepted shape is svg > foreignObject > div > rentaro-footage, and the footage
        // element must have no content.
        if (kid.tag != "div" || fp.tag != "rentaro-footage" || foreignPlaceKidsOf(fp).isNotEmpty()) return noF(163)
        if (!foreignPlaceFills(fw, fh, kid) || !foreignPlaceFills(fw, fh, fp)
            || fp.style.containsKey("filter")) return noF(180)
        val fit = fp.style["objectFit"]
        if (fit != null && fit != "fill" && fit != "cover") return noF(181)

        // The div's filter, folded into one color matrix.
        val color = ColorMatrix()
        val filter = kid.style["filter"]?.toString()?.trim()
        if (filter != null && filter != "none") {
            val id = URL_REF.find(filter)?.groupValues?.get(1) ?: return noF(186)
            val fe = findId(svg, id, 0) ?: return noF(187)
            if (fe.tag != "filter" || fe.attrStr("filterUnits") == "userSpaceOnUse") return noF(188)
            // The defaults -0.1 and 1.2 match the SVG filter region default of -10% and 120%, so x
            // + width = 1.1 already covers 0..1.
            val rx = foreignPlaceFrac(fe, "x", -0.1f) ?: return noF(190)
            val ry = foreignPlaceFrac(fe, "y", -0.1f) ?: return noF(190)
            val rw = foreignPlaceFrac(fe, "width", 1.2f) ?: return noF(191)
            val rh = foreignPlaceFrac(fe, "height", 1.2f) ?: return noF(191)
            // The filter region must cover the whole element.
            if (rx > 0.001f || ry > 0.001f || rx + rw < 0.999f || ry + rh < 0.999f) return noF(192)
            val prims = fe.children.filterIsInstance<GEl>()
            if (prims.isEmpty()) return noF(194)
            for ((i, prim) in prims.withIndex()) {
                // Each primitive must read the previous one's result (or the source graphic first).
                val input = prim.attrStr("in")
                // A missing in is accepted; SourceGraphic is accepted only on the first primitive.
                if (input != null && (i != 0 || input != "SourceGraphic")
                    && input != prims.getOrNull(i - 1)?.attrStr("result")) return noF(197)
                val step = when (prim.tag) {
                    "feColorMatrix" -> {
                        val values = prim.attrStr("values")?.split(' ', ',', '\n')
                            ?.mapNotNull { it.trim().toFloatOrNull() } ?: emptyList()
                        when (prim.attrStr("type") ?: "matrix") {
                            "saturate" -> ColorMatrix().apply { setSaturation(values.firstOrNull() ?: 1f) }
                            "matrix" -> if (values.size == 20) {
                                // SVG offsets are in 0..1, ColorMatrix offsets in 0..255.
                                ColorMatrix(FloatArray(20) { if (it % 5 == 4) values[it] * 255f else values[it] })
                            } else {
                                // Any other value count leaves this step as the identity.
                                ColorMatrix()
                            }
                            "hueRotate" -> painter.colorMatrix("hue-rotate", values.firstOrNull() ?: 0f)
                            else -> return noF(205)
                        }
                    }
                    "feComponentTransfer" -> {
                        // The array starts zeroed, so only the diagonal and the offset column are
                        // ever set.
                        val fs = FloatArray(20)
                        for ((ch, name) in listOf("feFuncR", "feFuncG", "feFuncB", "feFuncA").withIndex()) {
                            val func = prim.children.filterIsInstance<GEl>().firstOrNull { it.tag == name }
                            val type = func?.attrStr("type")
                            var slope = 1f
                            var intercept = 0f
                            if (func != null && type != null) {
                                when (type) {
                                    "linear" -> {
                                        slope = func.attrNum("slope") ?: 1f
                                        intercept = func.attrNum("intercept") ?: 0f
                                    }
                                    "identity" -> {}
                                    "table" -> {
                                        val table = func.attrStr("tableValues")?.split(' ', ',')
                                            ?.mapNotNull { it.toFloatOrNull() } ?: emptyList()
                                        when (table.size) {
                                            0 -> {}
                                            1 -> { slope = 0f; intercept = table[0] }
                                            // Two table values interpolate linearly: "0.2 0.8"
                                            // gives slope 0.6 and intercept 0.2, stored below as
                                            // 51 after scaling by 255.
                                            2 -> { slope = table[1] - table[0]; intercept = table[0] }
                                            else -> return noF(218)
                                        }
                                    }
                                    else -> return noF(220)
                                }
                            }
                            // Alpha must stay untouched.
                            if (ch == 3 && (slope != 1f || intercept != 0f)) return noF(222)
                            // ch * 5 + ch is the diagonal; alpha's entry is index 18.
                            fs[ch * 5 + ch] = slope
                            fs[ch * 5 + 4] = intercept * 255f
                        }
                        ColorMatrix(fs)
                    }
                    else -> return noF(227)
                }
                // postConcat puts step after the matrix built so far, so primitives apply in
                // document order.
                color.postConcat(step)
                // A single folded matrix can't clamp between primitives, so inUnitRange is checked
                // after every step except the last.
                if (i < prims.size - 1 && !inUnitRange(color)) return noF(231)
            }
            // The combined matrix must leave alpha as it is.
            val a = color.array
            // Row 15..19 is the alpha row; the offset tolerance of 0.01 is on the 0..255 scale.
            if (abs(a[15]) > 0.0001f || abs(a[16]) > 0.0001f || abs(a[17]) > 0.0001f
                || abs(a[18] - 1f) > 0.0001f || abs(a[19]) > 0.01f) return noF(235)
        }

        val vb = svg.attrStr("viewBox")?.split(' ', ',')?.mapNotNull { it.trim().toFloatOrNull() }
        val sx: Float; val sy: Float; val tx: Float; val ty: Float
        if (vb != null && vb.size == 4 && vb[2] > 0f && vb[3] > 0f) {
            // With content 200 by 100 and viewBox "0 0 100 50", sx = sy = 2.
            sx = box.contentW() / vb[2]
            sy = box.contentH() / vb[3]
            // A non-uniform scale is only accepted with an explicit preserveAspectRatio="none".
            if (abs(sx - sy) > max(sx, sy) * 1e-3f
                && svg.attrStr("preserveAspectRatio")?.startsWith("none") != true) return noF(243)
            tx = -vb[0] * sx
            ty = -vb[1] * sy
        } else { sx = 1f; sy = 1f; tx = 0f; ty = 0f }
        val l = box.contentX() + tx + fx * sx
        val t = box.contentY() + ty + fy * sy
        val r = box.contentX() + tx + (fx + fw) * sx
        val b = box.contentY() + ty + (fy + fh) * sy
        // Half a pixel of overflow on any side is tolerated before clipping is considered.
        val overflows = l < box.contentX() - 0.5f || t < box.contentY() - 0.5f ||
            r > box.contentX() + box.contentW() + 0.5f || b > box.contentY() + box.contentH() + 0.5f
        // Clip only when the rect leaves the content box and the svg doesn't allow visible overflow.
        val clip = overflows && svg.style["overflow"] as? String != "visible" &&
            svg.attrStr("overflow") != "visible"
        return Foreign(
            fo = top,
            rect = RectF(l, t, r, b),
            color = color,
            clip = clip,
        )
    }
}
