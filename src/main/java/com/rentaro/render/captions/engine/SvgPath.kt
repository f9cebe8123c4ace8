/*
 * Builds an android.graphics.Path from SVG shape attributes or path data. node dispatches on the
 * tag and reads numeric attributes with zero defaults, and path data goes to parse. parse drives a
 * Lexer through the string and keeps the current point, the subpath start and the last control
 * point across commands. It hands each elliptical arc to arc, which draws it as cubics.
 */
package com.rentaro.render.captions.engine

import android.graphics.Path
import android.graphics.RectF

/** Parses SVG shapes into a [Path]: basic shapes (rect/circle/ellipse/line/polygon/polyline)
 * plus the `<path>` `d` grammar, including elliptical-arc commands. */
object SvgPath {
    /** Path for a supported shape tag; [a] holds its raw attributes. Unknown tags give an empty path. */
    fun node(tag: String, a: Map<String, String>): Path {
        // Missing or non-numeric attributes read as the default, so a rect with no width has zero
        // width.
        val p = Path(); fun at(k: String, d: Float = 0f) = a.get(k)?.toFloatOrNull() ?: d
        // In a rect, rx falls back to ry and ry to rx, so rx=4 alone gives 4 by 4 corners. Polygon
        // points are taken in pairs, a trailing odd number is ignored, and only a polygon is
        // closed.
        when (tag) {
            "rect" -> { val rx = a.get("rx")?.toFloatOrNull() ?: a.get("ry")?.toFloatOrNull() ?: 0f; val ry = a.get("ry")?.toFloatOrNull() ?: rx; p.addRoundRect(RectF(at("x"), at("y"), at("x") + at("width"), at("y") + at("height")), rx, ry, Path.Direction.CW) }
            "circle" -> p.addCircle(at("cx"), at("cy"), at("r"), Path.Direction.CW)
            "ellipse" -> p.addOval(RectF(at("cx") - at("rx"), at("cy") - at("ry"), at("cx") + at("rx"), at("cy") + at("ry")), Path.Direction.CW)
            "line" -> { p.moveTo(at("x1"), at("y1")); p.lineTo(at("x2"), at("y2")) }
            "polygon", "polyline" -> { val n = nums(a.get("points") ?: ""); var k = 0; while (k + 1 < n.size) { if (k == 0) p.moveTo(n[k], n[k + 1]) else p.lineTo(n[k], n[k + 1]); k += 2 }; if (tag == "polygon") p.close() }
            "path" -> parse(a.get("d") ?: "", p)
        }
        return p
    }
    /**
     * Every number in a points list, e.g. "1,2 3-4" gives 1, 2, 3 and -4.
     */
    private fun nums(s: String) = NUM.findAll(s).map { it.value.toFloat() }.toList()

    /**
     * Reads a command letter, then repeats that command while the next token starts like a number,
     * so "L1 2 3 4" draws two lines.
     */
    fun parse(d: String, p: Path) {
        val L = Lexer(d); var cmd: Char? = L.cmd(); var cx = 0f; var cy = 0f; var sx = 0f; var sy = 0f
        // cx/cy is the current point and sx/sy the subpath start that Z returns to. lcx/lcy and
        // prev feed the reflections in S and T.
        var lcx = 0f; var lcy = 0f; var prev = ' '
        while (cmd != null) {
            // Lowercase commands are relative: every coordinate is offset by the current point.
            val c = cmd!!; val rel = c.isLowerCase(); val U = c.uppercaseChar()
            // Only the first coordinate pair of an M starts a subpath; implicit repeats are line-tos.
            var first = true
            do {
                when (U) {
                    'M' -> { var x = L.num(); var y = L.num(); if (rel) { x += cx; y += cy }
                        if (first) { p.moveTo(x, y); sx = x; sy = y } else p.lineTo(x, y)
                        cx = x; cy = y }
                    'L' -> { var x = L.num(); var y = L.num(); if (rel) { x += cx; y += cy }; p.lineTo(x, y); cx = x; cy = y }
                    'H' -> { var x = L.num(); if (rel) x += cx; p.lineTo(x, cy); cx = x }
                    'V' -> { var y = L.num(); if (rel) y += cy; p.lineTo(cx, y); cy = y }
                    'C' -> { var x1 = L.num(); var y1 = L.num(); var x2 = L.num(); var y2 = L.num(); var x = L.num(); var y = L.num()
                        if (rel) { x1 += cx; y1 += cy; x2 += cx; y2 += cy; x += cx; y += cy }
                        p.cubicTo(x1, y1, x2, y2, x, y); lcx = x2; lcy = y2; cx = x; cy = y }
                    'S' -> { val x1 = if (prev == 'C' || prev == 'S') 2 * cx - lcx else cx; val y1 = if (prev == 'C' || prev == 'S') 2 * cy - lcy else cy
                        var x2 = L.num(); var y2 = L.num(); var x = L.num(); var y = L.num(); if (rel) { x2 += cx; y2 += cy; x += cx; y += cy }
                        p.cubicTo(x1, y1, x2, y2, x, y); lcx = x2; lcy = y2; cx = x; cy = y }
                    'Q' -> { var x1 = L.num(); var y1 = L.num(); var x = L.num(); var y = L.num(); if (rel) { x1 += cx; y1 += cy; x += cx; y += cy }
                        p.quadTo(x1, y1, x, y); lcx = x1; lcy = y1; cx = x; cy = y }
                    'T' -> { val x1 = if (prev == 'Q' || prev == 'T') 2 * cx - lcx else cx; val y1 = if (prev == 'Q' || prev == 'T') 2 * cy - lcy else cy
                        var x = L.num(); var y = L.num(); if (rel) { x += cx; y += cy }
                        p.quadTo(x1, y1, x, y); lcx = x1; lcy = y1; cx = x; cy = y }
                    'A' -> { val rx = L.num(); val ry = L.num(); val rot = L.num(); val fa = L.flag(); val fs = L.flag()
                        var x = L.num(); var y = L.num(); if (rel) { x += cx; y += cy }
                        arc(p, cx, cy, x, y, rx, ry, rot, fa, fs); cx = x; cy = y }
                    'Z' -> { p.close(); cx = sx; cy = sy }
                    else -> break
                }
                // Z takes no numbers, so it leaves after one pass. An unknown letter also ends its
                // repeat, and if numbers follow it the next cmd finds no letter and parsing stops.
                prev = U; if (U == 'Z') break
                first = false
            } while (L.hasNum())
            cmd = L.cmd()
        }
    }
    /** Endpoint-parameterized elliptical arc as cubic segments of at most 90° each. */
    private fun arc(p: Path, x1: Float, y1: Float, x2: Float, y2: Float, rx0: Float, ry0: Float, deg: Float, large: Boolean, sweep: Boolean) {
        if (x1 == x2 && y1 == y2) return
        var rx = Math.abs(rx0).toDouble(); var ry = Math.abs(ry0).toDouble()
        // A zero radius draws a straight line instead.
        if (rx == 0.0 || ry == 0.0) { p.lineTo(x2, y2); return }
        val phi = Math.toRadians(deg.toDouble()); val cphi = Math.cos(phi); val sphi = Math.sin(phi)
        val dx = (x1 - x2) / 2.0; val dy = (y1 - y2) / 2.0
        // Half the chord, rotated into the ellipse's own axes.
        var x1p = cphi * dx + sphi * dy; var y1p = -sphi * dx + cphi * dy
        val lam = x1p * x1p / (rx * rx) + y1p * y1p / (ry * ry)
        // lam above 1 means the radii cannot span the chord. Scaling both radii by sqrt(lam) makes
        // the ellipse just reach, e.g. lam=4 doubles them.
        if (lam > 1) { val s = Math.sqrt(lam); rx *= s; ry *= s }
        // Two centres fit; equal flags pick the negative root. max(0.0, …) keeps rounding from
        // producing a negative square root.
        val sign = if (large == sweep) -1 else 1
        val co = sign * Math.sqrt(Math.max(0.0, (rx * rx * ry * ry - rx * rx * y1p * y1p - ry * ry * x1p * x1p) / (rx * rx * y1p * y1p + ry * ry * x1p * x1p)))
        val cxp = co * (rx * y1p / ry); val cyp = co * (-(ry * x1p / rx))
        val ccx = cphi * cxp - sphi * cyp + (x1 + x2) / 2.0; val ccy = sphi * cxp + cphi * cyp + (y1 + y2) / 2.0
        fun ang(ux: Double, uy: Double, vx: Double, vy: Double): Double {
            val dot = ux * vx + uy * vy; val len = Math.sqrt(ux * ux + uy * uy) * Math.sqrt(vx * vx + vy * vy)
            // Signed angle between two vectors. The ratio is clamped into acos's domain and the
            // cross product sets the sign.
            var a = Math.acos((dot / len).coerceIn(-1.0, 1.0)); if (ux * vy - uy * vx < 0) a = -a; return a
        }
        val t1 = ang(1.0, 0.0, (x1p - cxp) / rx, (y1p - cyp) / ry); var dth = ang((x1p - cxp) / rx, (y1p - cyp) / ry, (-x1p - cxp) / rx, (-y1p - cyp) / ry)
        // Without the sweep flag the arc runs negative, and with it positive, by adding or
        // removing a full turn.
        if (!sweep && dth > 0) dth -= 2 * Math.PI; if (sweep && dth < 0) dth += 2 * Math.PI
        // At most 90 degrees per cubic, e.g. 180 degrees gives 2 segments.
        val segs = Math.max(1, Math.ceil(Math.abs(dth) / (Math.PI / 2)).toInt())
        val dt = dth / segs
        fun pt(t: Double) = doubleArrayOf(ccx + rx * Math.cos(t) * cphi - ry * Math.sin(t) * sphi, ccy + rx * Math.cos(t) * sphi + ry * Math.sin(t) * cphi)
        fun dv(t: Double) = doubleArrayOf(-rx * Math.sin(t) * cphi - ry * Math.cos(t) * sphi, -rx * Math.sin(t) * sphi + ry * Math.cos(t) * cphi)
        var t = t1
        // k is the handle length along the tangent dv for a cubic that follows the arc. For 90
        // degrees it is about 0.5523.
        for (i in 0 until segs) { val t2 = t + dt; val k = 4.0 / 3.0 * Math.tan((t2 - t) / 4.0)
            val a0 = pt(t); val a1 = pt(t2); val d0 = dv(t); val d1 = dv(t2)
            p.cubicTo((a0[0] + k * d0[0]).toFloat(), (a0[1] + k * d0[1]).toFloat(), (a1[0] - k * d1[0]).toFloat(), (a1[1] - k * d1[1]).toFloat(), a1[0].toFloat(), a1[1].toFloat()); t = t2 }
    }
    /**
     * An optional sign, then digits with an optional fraction, or a leading-dot fraction, then an
     * optional exponent. "10-5" splits into 10 and -5.
     */
    private val NUM = Regex("[-+]?(?:\\d*\\.\\d+|\\d+\\.?)(?:[eE][-+]?\\d+)?")
    private class Lexer(val s: String) {
        var i = 0
        fun skip() { while (i < s.length && (s[i].isWhitespace() || s[i] == ',')) i++ }
        fun cmd(): Char? { skip(); return if (i < s.length && s[i].isLetter() && s[i] != 'e' && s[i] != 'E') s[i++] else null }
        // Only the first character is checked, so a sign or a dot counts.
        fun hasNum(): Boolean { skip(); return i < s.length && (s[i].isDigit() || s[i] == '-' || s[i] == '+' || s[i] == '.') }
        // Takes the next match at or after the cursor. With none left it returns 0 and leaves the
        // cursor in place.
        fun num(): Float { skip(); val m = NUM.find(s, i) ?: return 0f; i = m.range.last + 1; return m.value.toFloat() }
        fun flag(): Boolean { skip(); val c = s[i]; i++; return c == '1' }
    }
}
