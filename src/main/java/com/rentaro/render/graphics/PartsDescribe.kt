/*
 * Turns the laid-out element tree into a short JSON list of tagged parts. describe first walks the
 * Box tree to map each element to a box. Then, for every laid-out svg, it maps the local shape
 * bounds of all the svg's descendants onto the canvas through its viewBox. Each entry from
 * Parts.entries is placed by its box or, failing that, by those mapped bounds, then filtered by
 * size, given colours and serialized. svgBox supplies the shape bounds and hexOf the colours, and
 * the rows are sorted and capped before output.
 */
package com.rentaro.render.graphics

import android.graphics.RectF

import com.rentaro.render.graphics.css.Css
import com.rentaro.render.graphics.dom.GEl
import com.rentaro.render.graphics.dom.GNode
import com.rentaro.render.graphics.dom.GText
import com.rentaro.render.graphics.layout.Box
import com.rentaro.render.graphics.paint.SvgPath

import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

object PartsDescribe {

    // Raw vector tags: they get a lower size threshold and, when not laid out
    // as boxes, their local shape bounds in the output.
    private val GEOM_TAGS = setOf("path", "polygon", "polyline", "rect", "circle",
        "ellipse", "line", "svg", "g")

    /**
     * Rounds to one decimal: 3.14 becomes 31.4, which rounds to 31, giving 3.1.
     */
    private fun r1(v: Float): Double = (v * 10f).roundToInt() / 10.0
    private fun prim(v: Any?): JsonPrimitive = JsonPrimitive(v?.toString())

    /** Hex (#rrggbb) for a color value, or null when unparsable or nearly transparent. */
    private fun hexOf(v: Any?): String? {
        val c = Css.color(v?.toString()) ?: return null
        // The top byte is read as alpha, so at 0x26 (38/255 ≈ 0.149) the colour counts as
        // invisible and yields null.
        if ((c ushr 24 and 0xFF) / 255f <= 0.15f) return null
        return "#%06x".format(c and 0xFFFFFF)
    }

    private fun GEl.num(k: String): Float? {
        // An attribute wins over a style value, and non-numeric style values are ignored.
        attrNum(k)?.let { return it }
        return (style[k] as? Number)?.toFloat()
    }

    /** Own content bounds of a raw geometry element in its own space, or null.
     */ private fun svgBox(el: GEl, depth: Int = 0): RectF? {
        // Bounds are in the element's own units, and no transform attribute is applied.
        when (el.tag) {
            "svg", "rect" -> {
                val w = el.num("width") ?: return null
                val h = el.num("height") ?: return null
                val x = el.num("x") ?: 0f
                val y = el.num("y") ?: 0f
                return RectF(x, y, x + w, y + h)
            }
            "circle" -> {
                val r = el.num("r") ?: return null
                val cx = el.num("cx") ?: 0f
                val cy = el.num("cy") ?: 0f
                return RectF(cx - r, cy - r, cx + r, cy + r)
            }
            "ellipse" -> {
                val cx = el.num("cx") ?: 0f
                val cy = el.num("cy") ?: 0f
                val rx = el.num("rx") ?: 0f
                val ry = el.num("ry") ?: 0f
                // A zero-radius ellipse yields null, but a degenerate line still yields a
                // zero-width or zero-height rect, which describe later drops.
                if (rx <= 0f && ry <= 0f) return null
                return RectF(cx - rx, cy - ry, cx + rx, cy + ry)
            }
            "line" -> {
                val x1 = el.num("x1") ?: 0f
                val y1 = el.num("y1") ?: 0f
                val x2 = el.num("x2") ?: 0f
                val y2 = el.num("y2") ?: 0f
                return RectF(min(x1, x2), min(y1, y2), max(x1, x2), max(y1, y2))
            }
            "polygon", "polyline" -> {
                val pts = el.attrStr("points") ?: return null
                // Numbers split on spaces or commas are paired, and an odd trailing value is
                // dropped, so "1,2 3" gives only the point (1,2).
                val v = pts.split(Regex("[\\s,]+")).mapNotNull { it.toFloatOrNull() }
                    .chunked(2).filter { it.size == 2 }
                if (v.isEmpty()) return null
                return RectF(v.minOf { it[0] }, v.minOf { it[1] },
                    v.maxOf { it[0] }, v.maxOf { it[1] })
            }
            "path" -> {
                val d = el.attrStr("d") ?: return null
                val p = SvgPath.parse(d) ?: return null
                val rf = RectF()
                p.computeBounds(rf, true)
                return rf
            }
            "text" -> {
                // Estimated from font size and character count.
                val fs = el.num("fontSize") ?: 16f
                val x = el.num("x") ?: 0f
                val y = el.num("y") ?: 0f
                val chars = (ownWords(el)).length.coerceAtLeast(1)
                // For 10 characters at size 16, the width is 88 and the box runs from y−12.8 to
                // y+3.2 around the baseline y.
                val w = chars * fs * 0.55f
                return RectF(x, y - fs * 0.8f, x + w, y + fs * 0.2f)
            }
            // Union of the children's bounds, e.g. a <g> group wrapping its icon <path>.
            "g" -> {
                // Groups nested deeper than depth 6 contribute nothing.
                if (depth > 6) return null
                val boxes = el.children.filterIsInstance<GEl>()
                    .mapNotNull { svgBox(it, depth + 1) }
                if (boxes.isEmpty()) return null
                return RectF(boxes.minOf { it.left }, boxes.minOf { it.top },
                    boxes.maxOf { it.right }, boxes.maxOf { it.bottom })
            }
            else -> return null
        }
    }

    private fun ownWords(el: GEl): String =
        el.children.filterIsInstance<GText>().joinToString("") { it.text }.trim()

    /**
     * Compact `[{key,tag,text?,geom?,x,y,w,h,fill?,ink?}]` list of the tagged parts,
     * positions and sizes as % of the canvas, text parts first, then by area.
     */
    fun describe(nodes: List<GNode>, root: Box, w: Float, h: Float): String {
        // An empty canvas gives an empty array, which also keeps the percentage divisions below
        // from dividing by zero.
        if (w <= 0f || h <= 0f) return "[]"
        val here = HashMap<GEl, Box>()
        fun walk(b: Box) {
            // putIfAbsent keeps the first box met in this depth-first walk, so an element with
            // several boxes is placed by the earliest one.
            b.el?.let { here.putIfAbsent(it, b) }
            b.kids.forEach { walk(it) }
            b.anon?.forEach { walk(it) }
            b.absKids.forEach { walk(it) }
        }
        walk(root)
        // Local bounds and canvas bounds of every element nested in a laid-out
        // <svg>, mapped through that svg's viewBox.
        val localGeom = HashMap<GEl, RectF>()
        val geomAbs = HashMap<GEl, RectF>()

        fun inner(b: Box, svgX: Float, svgY: Float, vbX: Float, vbY: Float,
                  scale: Float, el: GEl) {
            // This walks every descendant, not just direct children, with the outer svg's single
            // mapping, and it still descends into elements that have no bounds of their own.
            for (c in el.children) {
                if (c !is GEl) continue
                svgBox(c)?.let { r ->
                    localGeom[c] = r
                    // The canvas position is the box origin plus the centering offset plus (local
                    // minus viewBox origin) times scale.
                    geomAbs[c] = RectF(
                        b.x + svgX + (r.left - vbX) * scale,
                        b.y + svgY + (r.top - vbY) * scale,
                        b.x + svgX + (r.right - vbX) * scale,
                        b.y + svgY + (r.bottom - vbY) * scale,
                    )
                }
                inner(b, svgX, svgY, vbX, vbY, scale, c)
            }
        }

        for ((el, b) in here) {
            if (el.tag != "svg") continue
            val vb = el.attrStr("viewBox")?.split(' ', ',')
                ?.mapNotNull { it.trim().toFloatOrNull() }
            val f = b.w; val fh = b.h
            // The viewBox is fitted into the box with one uniform scale and centred. A 200×100 box
            // with viewBox "0 0 24 24" gives scale min(8.33, 4.17) = 4.17 and offsets 50 and 0, so
            // local (12,12) lands at box+(100,50).
            val m = if (vb != null && vb.size == 4 && vb[2] > 0f && vb[3] > 0f) {
                val s = min(f / vb[2], fh / vb[3])
                floatArrayOf(s, (f - vb[2] * s) / 2f, (fh - vb[3] * s) / 2f, vb[0], vb[1])
            } else floatArrayOf(1f, 0f, 0f, 0f, 0f)
            val b2 = b
            inner(b2, m[1], m[2], m[3], m[4], m[0], el)
        }

        val rows = ArrayList<PartEntry>()
        for (p in Parts.entries(nodes)) {
            val el = p.el
            // Parts with no key are skipped, and only the first key is reported.
            val key = p.keys.firstOrNull() ?: continue
            val box = here[el]
            val abs: RectF
            if (box != null) abs = RectF(
                box.x, box.y, box.x + box.w, box.y + box.h) else
                    abs = geomAbs[el] ?: continue
            if (abs.width() <= 0f || abs.height() <= 0f) continue
            // This is the share of the canvas area the part covers, used both to filter and to
            // order.
            val texty = abs.width() * abs.height() / (w * h)
            // A "t:" key carries the text, and a trailing "#n" suffix is stripped, so "t:Buy#2"
            // becomes "Buy".
            val text = if (key.startsWith("t:")) key.removePrefix("t:").replace(
                    Regex("#\\d+\$"), "") else null
            val isGeom = el.tag in GEOM_TAGS
            val thresh = if (isGeom) 0.0003f else 0.004f
            // Only non-text parts are size-filtered. On a 1000×1000 canvas a vector tag needs 300
            // px² and other elements need 4000 px², and anything over 60% of the canvas is
            // dropped.
            if (text == null && (texty < thresh || texty > 0.60f)) continue
            // Raw parts (unboxed elements, or the svg itself) take their colour from fill, then
            // stroke, while boxed parts take it from the background style.
            val raw = box == null || el.tag == "svg"
            val fill = if (raw) hexOf(el.style["fill"] ?: el.attrs["fill"])
                ?: hexOf(el.style["stroke"] ?: el.attrs["stroke"])
            else hexOf(el.style["backgroundColor"] ?: el.style["background"])
            val textColor = if (text == null) null
            else if (raw) hexOf(el.style["fill"] ?: el.attrs["fill"])
            else box?.s?.let {
                val c = it.color
                if ((c ushr 24 and 0xFF) / 255f > 0.15f) "#%06x".format(c and 0xFFFFFF)
                else null
            }
            val o = buildJsonObject {
                put("key", key)
                put("tag", el.tag)
                if (text != null) put("text", text)
                // Local shape bounds for raw vector elements.
                if (raw && el.tag in GEOM_TAGS) {
                    // Only elements reached through a laid-out svg have local bounds, so other
                    // elements get no geom.
                    localGeom[el]?.let { loc ->
                        put("geom", buildJsonObject {
                            put("x", r1(loc.left)); put("y", r1(loc.top))
                            put("w", r1(loc.width())); put("h", r1(loc.height()))
                            // Path data, points and viewBox are truncated to keep each row short.
                            el.attrStr("d")?.let { put("d", it.take(160)) }
                            el.attrStr("points")?.let { put("points", it.take(120)) }
                            if (el.tag == "svg")
                                el.attrStr("viewBox")?.let { put("viewBox", it.take(60)) }
                        })
                    }
                }
                // Centre and size are given as percent of the canvas with one decimal, so a centre
                // X of 250 on width 1000 gives 25.0.
                put("x", (abs.centerX() / w * 1000f).roundToInt() / 10.0)
                put("y", (abs.centerY() / h * 1000f).roundToInt() / 10.0)
                put("w", (abs.width() / w * 1000f).roundToInt() / 10.0)
                put("h", (abs.height() / h * 1000f).roundToInt() / 10.0)
                // Raw text omits fill, because its fill colour is already reported as ink.
                if (fill != null && !(raw && text != null)) put("fill", fill)
                if (textColor != null) put("ink", textColor)
            }
            rows.add(PartEntry(o, text != null, texty))
        }
        val ordered = rows.sortedWith(
            compareByDescending<PartEntry> { it.text }.thenByDescending { it.area })
        return buildJsonArray { for (r in ordered.take(40)) add(r.json) }.toString()
    }

}
