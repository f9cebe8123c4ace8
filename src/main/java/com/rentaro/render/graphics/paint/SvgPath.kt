/*
 * Turns SVG path-data strings into android Path objects, or null when building throws. parse looks
 * the string up in an LRU cache first, otherwise calls build, and hands out copies so callers can
 * change what they get. build walks the string with a Reader, tracking the current point, the
 * subpath start, the last control point and the previous command, which relative commands, Z and
 * S/T reflection rely on. Elliptical arcs go to arc, which splits them into cubic segments of at
 * most 90 degrees.
 */
package com.rentaro.render.graphics.paint

import android.graphics.Path
import android.graphics.RectF
import android.util.LruCache
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.acos
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.math.tan

object SvgPath {

    /**
     * Capacity counts entries, up to 2000 strings, since sizeOf is not overridden; failed parses
     * are not stored.
     */
    private val cache = LruCache<String, Path>(2_000)

    /** null when unparsable */
    fun parse(d: String): Path? {
        cache[d]?.let { return Path(it) }  // defensive copy of the cached canonical path
        // Any exception from build, such as an empty number substring failing toFloat or flag
        // reading past the end, becomes null.
        val p = try { build(d) } catch (e: Exception) { null } ?: return null
        cache.put(d, p) // canonical copy, never handed out
        return Path(p)
    }

    private fun build(d: String): Path {
        val p = Path(); val r = Reader(d)
        // x,y is the current point, sx,sy the start of the subpath that Z returns to, and cx1,cy1
        // the last control point used for S/T reflection.
        var x = 0f; var y = 0f; var sx = 0f; var sy = 0f
        var cx1 = 0f; var cy1 = 0f; var prev = ' '; var cmd = ' '
        while (true) {
            r.skip(); if (r.p >= d.length) break
            val c = d[r.p]
            // e and E are exponent markers, not commands; a non-letter leaves cmd unchanged, so
            // "L1 2 3 4" repeats the lineto and draws two lines.
            if (c.isLetter() && c != 'e' && c != 'E') { cmd = c; r.p++ }
            // Numbers before any command end parsing, giving an empty path.
            if (cmd == ' ') break
            val rel = cmd.isLowerCase(); val u = cmd.uppercaseChar()
            when (u) {
                'M' -> { var nx = r.num(); var ny = r.num(); if (rel) { nx += x; ny += y }
                    // Further coordinate pairs after a moveto become linetos in the same mode,
                    // e.g. "m1 1 2 2" gives moveTo(1,1) then lineTo(3,3).
                    x = nx; y = ny; sx = x; sy = y; p.moveTo(x, y); cmd = if (rel) 'l' else 'L' }
                'L' -> { var nx = r.num(); var ny = r.num(); if (rel) { nx += x; ny += y }; p.lineTo(nx, ny); x = nx; y = ny }
                'H' -> { var nx = r.num(); if (rel) nx += x; p.lineTo(nx, y); x = nx }
                'V' -> { var ny = r.num(); if (rel) ny += y; p.lineTo(x, ny); y = ny }
                'C' -> { var a = r.num(); var b = r.num(); var cc = r.num(); var dd = r.num(); var ex = r.num(); var ey = r.num()
                    if (rel) { a += x; b += y; cc += x; dd += y; ex += x; ey += y }
                    p.cubicTo(a, b, cc, dd, ex, ey); cx1 = cc; cy1 = dd; x = ex; y = ey }
                'S' -> { var a = r.num(); var b = r.num(); var cc = r.num(); var dd = r.num()
                    if (rel) { a += x; b += y; cc += x; dd += y }
                    // The first control point mirrors the last one through the current point, e.g.
                    // current (10,0) and last control (8,2) give (12,-2); with no preceding C or S
                    // it is the current point.
                    var c1x = x; var c1y = y; if (prev.uppercaseChar() == 'C' || prev.uppercaseChar() == 'S') { c1x = 2 * x - cx1; c1y = 2 * y - cy1 }
                    p.cubicTo(c1x, c1y, a, b, cc, dd); cx1 = a; cy1 = b; x = cc; y = dd }
                'Q' -> { var a = r.num(); var b = r.num(); var cc = r.num(); var dd = r.num()
                    if (rel) { a += x; b += y; cc += x; dd += y }
                    p.quadTo(a, b, cc, dd); cx1 = a; cy1 = b; x = cc; y = dd }
                'T' -> { var cc = r.num(); var dd = r.num(); if (rel) { cc += x; dd += y }
                    var c1x = x; var c1y = y; if (prev.uppercaseChar() == 'Q' || prev.uppercaseChar() == 'T') { c1x = 2 * x - cx1; c1y = 2 * y - cy1 }
                    // The control point actually used is stored, so a chain of T commands keeps
                    // reflecting.
                    p.quadTo(c1x, c1y, cc, dd); cx1 = c1x; cy1 = c1y; x = cc; y = dd }
                'A' -> { val rx = r.num(); val ry = r.num(); val rot = r.num(); val la = r.flag(); val sw = r.flag()
                    var ex = r.num(); var ey = r.num(); if (rel) { ex += x; ey += y }
                    arc(p, x, y, rx, ry, rot, la, sw, ex, ey); x = ex; y = ey }
                'Z' -> { p.close(); x = sx; y = sy
                    // Numbers right after Z continue as an implicit lineto.
                    if (r.hasNum()) cmd = 'L'
                    else if (r.p < d.length && (!d[r.p].isLetter() || d[r.p] == 'e' || d[r.p] == 'E')) r.p++ }
                // Unknown command: skip a char and keep the previous command for S/T reflection.
                else -> { r.p++; continue }
            }
            // For M this records the implicit L or l, so reflection after a moveto never applies.
            prev = cmd
        }
        return p
    }

    private class Reader(val s: String) {
        var p = 0
        fun skip() { while (p < s.length && (s[p] == ' ' || s[p] == ',' || s[p] == '\n' || s[p] == '\t' || s[p] == '\r')) p++ }
        fun hasNum(): Boolean { skip(); return p < s.length && (s[p].isDigit() || s[p] == '-' || s[p] == '+' || s[p] == '.') }
        /**
         * Reads an optional sign, digits, at most one dot and an optional exponent; a second dot
         * ends the number, so "0.5.5" reads as 0.5 then .5.
         */
        fun num(): Float { skip(); val st = p
            if (p < s.length && (s[p] == '-' || s[p] == '+')) p++
            var dot = false
            while (p < s.length) { val c = s[p]
                if (c.isDigit()) p++
                else if (c == '.' && !dot) { dot = true; p++ }
                else if (c == 'e' || c == 'E') { if (p + 1 < s.length && (s[p + 1].isDigit() || s[p + 1] == '-' || s[p + 1] == '+')) { p += 2; while (p < s.length && s[p].isDigit()) p++ }; break }
                else break }
            return s.substring(st, p).toFloat() }
        /**
         * Reads exactly one character, so packed flags like "11" work; anything but '1' counts as
         * false.
         */
        fun flag(): Boolean { skip(); val c = s[p]; p++; return c == '1' }
    }

    // SVG 1.1 spec arc → cubic béziers
    fun arc(p: Path, x0: Float, y0: Float, rx0: Float, ry0: Float, rotDeg: Float, large: Boolean, sweep: Boolean, x: Float, y: Float) {
        // An arc ending where it starts draws nothing.
        if (x0 == x && y0 == y) return
        var rx = abs(rx0); var ry = abs(ry0)
        // A zero radius degrades to a straight line.
        if (rx == 0f || ry == 0f) { p.lineTo(x, y); return }
        val phi = Math.toRadians(rotDeg.toDouble()); val cosPhi = cos(phi); val sinPhi = sin(phi)
        val x1 = (x0 - x) / 2.0; val y1 = (y0 - y) / 2.0
        // Half the chord, rotated by -phi into the ellipse's own axes.
        val x1p = cosPhi * x1 + sinPhi * y1; val y1p = -sinPhi * x1 + cosPhi * y1
        var lam = (x1p * x1p) / (rx.toDouble() * rx) + (y1p * y1p) / (ry.toDouble() * ry)
        // Radii too small to reach the endpoint are scaled up, e.g. rx=ry=1 from (0,0) to (4,0)
        // gives x1p=-2, lam=4, so radii become 2.
        if (lam > 1) { lam = sqrt(lam); rx = (rx * lam).toFloat(); ry = (ry * lam).toFloat() }
        val rx2 = rx.toDouble() * rx; val ry2 = ry.toDouble() * ry
        var num = rx2 * ry2 - rx2 * y1p * y1p - ry2 * x1p * x1p
        val den = rx2 * y1p * y1p + ry2 * x1p * x1p
        // Rounding after scaling can make num slightly negative, so it is clamped; the sign then
        // picks one of the two possible centres.
        var co = sqrt(if (num < 0) 0.0 else num / den)
        if (large == sweep) co = -co
        val cxp = co * rx * y1p / ry; val cyp = -co * ry * x1p / rx
        val cx = cosPhi * cxp - sinPhi * cyp + (x0 + x) / 2.0
        val cy = sinPhi * cxp + cosPhi * cyp + (y0 + y) / 2.0
        val ux = (x1p - cxp) / rx; val uy = (y1p - cyp) / ry
        val vx = (-x1p - cxp) / rx; val vy = (-y1p - cyp) / ry
        var a1 = angleBetween(1.0, 0.0, ux, uy)
        var da = angleBetween(ux, uy, vx, vy)
        // Forces the angular extent to run negative when sweep is false and positive when sweep is
        // true.
        if (!sweep && da > 0) da -= 2 * PI; else if (sweep && da < 0) da += 2 * PI
        // Each segment spans at most 90 degrees, e.g. da=3π/2 gives 3 segments.
        val segs = ceil(abs(da) / (PI / 2)).toInt().coerceAtLeast(1)
        // t is the tangent length for a cubic matching a unit arc of angle d2.
        val d2 = da / segs; val t = (4.0 / 3.0) * tan(d2 / 4.0)
        for (i in 0 until segs) {
            val c1 = cos(a1); val s1 = sin(a1); val a2 = a1 + d2; val c2 = cos(a2); val s2 = sin(a2)
            // Unit-circle points and tangents are scaled by rx/ry, rotated by phi and moved to the
            // centre.
            p.cubicTo(mapX(cosPhi, rx, sinPhi, ry, cx, c1 - t * s1, s1 + t * c1), mapY(sinPhi, rx, cosPhi, ry, cy, c1 - t * s1, s1 + t * c1),
                mapX(cosPhi, rx, sinPhi, ry, cx, c2 + t * s2, s2 - t * c2), mapY(sinPhi, rx, cosPhi, ry, cy, c2 + t * s2, s2 - t * c2),
                mapX(cosPhi, rx, sinPhi, ry, cx, c2, s2), mapY(sinPhi, rx, cosPhi, ry, cy, c2, s2))
            a1 = a2
        }
    }
    private fun angleBetween(ux: Double, uy: Double, vx: Double, vy: Double): Double {
        // clamp: FP rounding can push |cos| a hair past 1 and acos → NaN
        val dot = ((ux * vx + uy * vy) / (sqrt(ux * ux + uy * uy) * sqrt(vx * vx + vy * vy))).coerceIn(-1.0, 1.0)
        // The cross product's sign gives the turn direction, since acos alone returns only 0..π.
        val a = acos(dot); return if (ux * vy - uy * vx < 0) -a else a
    }
    private fun mapX(cosPhi: Double, rx: Float, sinPhi: Double, ry: Float, cx: Double, t1: Double, t2: Double) = (cosPhi * rx * t1 - sinPhi * ry * t2 + cx).toFloat()
    private fun mapY(sinPhi: Double, rx: Float, cosPhi: Double, ry: Float, cy: Double, t1: Double, t2: Double) = (sinPhi * rx * t1 + cosPhi * ry * t2 + cy).toFloat()

    fun bounds(p: Path): RectF { val r = RectF(); p.computeBounds(r, true); return r }
}
