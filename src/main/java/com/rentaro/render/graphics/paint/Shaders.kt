package com.rentaro.render.graphics.paint

import android.graphics.LinearGradient
import android.graphics.Matrix
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.SweepGradient
import com.rentaro.render.graphics.css.Css
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Converts a parsed [Css.Image] (linear / radial / conic gradient) plus the paint box
 * into an Android [Shader] that Canvas can fill / stroke with.
 */
object Shaders {

    /**
     * Resolve CSS color-stop offsets → fractions of the gradient line length [len], per the CSS
     * stop-fixup rules. Fills in omitted stops, clamps them non-decreasing, and spreads
     * runs of omitted stops evenly between their neighbours.
     */
    fun positions(stops: List<Css.Stop>, len: Float, fs: Float): FloatArray {
        val n = stops.size
        val p = FloatArray(n) { Float.NaN }
        // With a zero or negative line length every explicit stop resolves to 0 rather than
        // dividing by zero.
        for (i in 0 until n) stops[i].pos?.let { p[i] = if (len > 0f) it.resolve(len, fs) / len else 0f }
        // Needs at least one stop, or p[0] throws; every caller returns null on an empty stop list
        // first.
        if (p[0].isNaN()) p[0] = 0f
        // An omitted last stop becomes the largest explicit earlier offset, but never less than 1.
        // For example, explicit offsets 0.2 and 1.4 followed by an omitted last stop give 1.4.
        if (p[n - 1].isNaN()) p[n - 1] = max(1f, (0 until n - 1).maxOfOrNull { if (p[it].isNaN()) 0f else p[it] } ?: 1f)
        var prev = p[0]
        for (i in 1 until n) {
            if (p[i].isNaN()) continue
            // A stop below an earlier one is raised to it, so offsets never decrease.
            if (p[i] < prev) p[i] = prev
            prev = p[i]
        }
        var i = 1
        while (i < n) {
            if (p[i].isNaN()) {
                // Always terminates, because the last entry was filled above and is never NaN.
                var j = i; while (p[j].isNaN()) j++
                val a = p[i - 1]; val b = p[j]
                // Omitted stops split the gap evenly. For example, a=0.2, b=0.8 with two omitted
                // stops gives 0.4 and 0.6.
                for (k in i until j) p[k] = a + (b - a) * (k - i + 1) / (j - i + 1)
                i = j
            }
            i++
        }
        return p
    }

    /**
     * Replaces each fully transparent stop with transparent copies of its neighbours' RGB,
     * so the blend toward transparency does not pass through the stop's own RGB (e.g. a
     * dark band from transparent black). When the previous and next colors differ, two
     * stops at the same position are emitted: the previous side's RGB, then the next side's.
     * Outputs may hold more entries than [colors]; callers must use the returned arrays.
     */
    fun premul(colors: IntArray, pos: FloatArray): Pair<IntArray, FloatArray> {
        val n = colors.size
        val outC = ArrayList<Int>(n + 4)
        val outP = ArrayList<Float>(n + 4)
        for (i in 0 until n) {
            val c = colors[i]
            // Only fully transparent stops are rewritten; partly transparent colors pass through
            // unchanged.
            if (Css.alphaOf(c) == 0) {
                val prev = if (i > 0) colors[i - 1] else null
                val next = if (i < n - 1) colors[i + 1] else null
                // A transparent first or last stop has only one neighbour, so both legs take that
                // neighbour's RGB.
                val src = ((prev ?: next ?: c) and 0x00FFFFFF)  // left leg: RGB of previous side
                val dst = ((next ?: prev ?: c) and 0x00FFFFFF)  // right leg: RGB of next side
                if (src == dst) {
                    outC.add(src); outP.add(pos[i])
                } else {
                    outC.add(src); outP.add(pos[i])
                    outC.add(dst); outP.add(pos[i])
                }
            } else {
                outC.add(c); outP.add(pos[i])
            }
        }
        return outC.toIntArray() to outP.toFloatArray()
    }

    /**
     * Image types other than the three gradients produce no shader.
     */
    fun shader(img: Css.Image, r: RectF, fs: Float): Shader? = when (img) {
        is Css.Linear -> linear(img, r, fs)
        is Css.Radial -> radial(img, r, fs)
        is Css.Conic -> conic(img, r, fs)
        else -> null
    }

    // ---- linear ---------------------------------------------------------

    private fun linear(g: Css.Linear, r: RectF, fontSize: Float): Shader? {
        val stops = g.stops
        if (stops.isEmpty()) return null
        val w = r.width(); val h = r.height()
        // CSS angle (°, 0 = up, clockwise) → gradient-line direction vector (px coords).
        var ang = g.angleDeg
        if (ang <= -1000f) {                       // corner keyword: angle toward that corner
            // base is the box diagonal's angle from horizontal. For a square it is 45°, giving 45,
            // 135, 225 and 315.
            val base = Math.toDegrees(atan2(h.toDouble(), w.toDouble())).toFloat()
            ang = when (-(ang + 1000f)) { 45f -> base; 135f -> 180f - base; 225f -> 180f + base; else -> 360f - base }
        }
        val rad = Math.toRadians(ang.toDouble())
        val dx = sin(rad).toFloat(); val dy = -cos(rad).toFloat()
        // This is the CSS gradient-line length, so the box corners land exactly on offsets 0 and
        // 1. For example, a 200×100 box gives 200 at 90° and about 212 at 45°.
        val len = abs(w * dx) + abs(h * dy)
        val cx = r.centerX(); val cy = r.centerY()
        // Gradient line spanning the box at `len`; stop offset 0 at P0, 1 at P1 (CSS).
        val x0 = cx - dx * len / 2f; val y0 = cy - dy * len / 2f
        val x1 = cx + dx * len / 2f; val y1 = cy + dy * len / 2f
        val colors = IntArray(stops.size) { stops[it].color }
        val pos = positions(stops, len, fontSize)
        return if (g.repeating) {
            // Wrap the color-stop cycle by tiling the line over one span.
            val first = pos.first(); val last = pos.last(); val span = last - first
            // A cycle with no length cannot be tiled, and the normalisation below would divide by
            // it.
            if (span <= 0.0001f) return null
            val nrm = FloatArray(pos.size) { (pos[it] - first) / span }
            val (cc, np) = premul(colors, nrm)
            LinearGradient(
                x0 + (x1 - x0) * first, y0 + (y1 - y0) * first,
                x0 + (x1 - x0) * last, y0 + (y1 - y0) * last,
                cc, np, Shader.TileMode.REPEAT
            )
        } else {
            // Non-repeating: positions outside [0,1] map onto a wider line so the first /
            // last color fill the overflow (CSS spec) instead of being clamped.
            val t0 = min(0f, pos.first()); val t1 = max(1f, pos.last())
            if (t0 < 0f || t1 > 1f) {
                val span = t1 - t0
                val ax0 = x0 + (x1 - x0) * t0; val ay0 = y0 + (y1 - y0) * t0
                val ax1 = x0 + (x1 - x0) * t1; val ay1 = y0 + (y1 - y0) * t1
                val nrm = FloatArray(pos.size) { (pos[it] - t0) / span }
                val (cc, np) = premul(colors, nrm)
                LinearGradient(ax0, ay0, ax1, ay1, cc, np, Shader.TileMode.CLAMP)
            } else {
                val (cc, np) = premul(colors, pos)
                LinearGradient(x0, y0, x1, y1, cc, np, Shader.TileMode.CLAMP)
            }
        }
    }

    // ---- radial ---------------------------------------------------------

    private fun radial(g: Css.Radial, r: RectF, fontSize: Float): Shader? {
        val stops = g.stops
        if (stops.isEmpty()) return null
        val w = r.width(); val h = r.height()
        val cx = r.left + g.atX.resolve(w, fontSize)
        val cy = r.top + g.atY.resolve(h, fontSize)
        val dl = cx - r.left; val dr = r.right - cx; val dt = cy - r.top; val db = r.bottom - cy
        val rx: Float; val ry: Float
        when (g.size) {
            "explicit" -> { rx = g.sizeLens[0].resolve(w, fontSize); ry = if (g.sizeLens.size > 1) g.sizeLens[1].resolve(h, fontSize) else rx }
            "closest-side" -> { val a = min(abs(dl), abs(dr)); val b = min(abs(dt), abs(db)); if (g.circle) { val m = min(a, b); rx = m; ry = m } else { rx = a; ry = b } }
            "closest-corner" -> { val a = min(abs(dl), abs(dr)); val b = min(abs(dt), abs(db)); if (g.circle) { val m = kotlin.math.hypot(a.toDouble(), b.toDouble()).toFloat(); rx = m; ry = m } else { rx = a * sqrt(2.0).toFloat(); ry = b * sqrt(2.0).toFloat() } }
            "farthest-side" -> { val a = max(abs(dl), abs(dr)); val b = max(abs(dt), abs(db)); if (g.circle) { val m = max(a, b); rx = m; ry = m } else { rx = a; ry = b } }
            else -> { val a = max(abs(dl), abs(dr)); val b = max(abs(dt), abs(db)); if (g.circle) { val m = kotlin.math.hypot(a.toDouble(), b.toDouble()).toFloat(); rx = m; ry = m } else { rx = a * sqrt(2.0).toFloat(); ry = b * sqrt(2.0).toFloat() } }
        }
        // A zero or negative radius gives no ending shape to paint.
        if (rx <= 0f || ry <= 0f) return null
        val colors = IntArray(stops.size) { stops[it].color }
        // Stops resolve against the horizontal radius; the vertical axis comes from the
        // local-matrix scale below.
        val pos = positions(stops, rx, fontSize)
        val outerR: Float; val mode: Shader.TileMode; val finalPos: FloatArray
        if (g.repeating) {
            // Tile the gradient line over one color-stop cycle — same wrap as repeating linear.
            val first = pos.first(); val last = pos.last(); val span = last - first
            if (span <= 0.0001f) return null
            finalPos = FloatArray(pos.size) { (pos[it] - first) / span }
            outerR = rx * last; mode = Shader.TileMode.REPEAT
        } else {
            // Non-repeating: a color stop at offset > 1 extends the gradient; otherwise
            // CLAMP paints the last color beyond the ending shape, matching CSS.
            val maxPos = max(1f, pos.last())
            // For example, a last stop at 1.5 divides every offset by 1.5 and grows the radius to
            // 1.5·rx.
            finalPos = if (maxPos > 1f) FloatArray(pos.size) { pos[it] / maxPos } else pos
            outerR = if (maxPos > 1f) rx * maxPos else rx; mode = Shader.TileMode.CLAMP
        }
        val (fc, fp) = premul(colors, finalPos)
        // RadialGradient rejects a radius of 0, so it is kept at least 0.01.
        val shader = RadialGradient(cx, cy, outerR.coerceAtLeast(0.01f), fc, fp, mode)
        if (!Css.near(rx, ry)) {
            val m = Matrix()
            // Scaling y by ry/rx about the centre turns the circle of radius rx into the ellipse.
            m.setScale(1f, ry / rx, cx, cy)      // squash/stretch the circle into the ellipse
            shader.setLocalMatrix(m)
        }
        return shader
    }

    // ---- conic ----------------------------------------------------------

    private fun conic(g: Css.Conic, r: RectF, fontSize: Float): Shader? {
        val stops = g.stops
        if (stops.isEmpty()) return null
        val cx = r.left + g.atX.resolve(r.width(), fontSize)
        val cy = r.top + g.atY.resolve(r.height(), fontSize)
        val colors = IntArray(stops.size) { stops[it].color }
        // Resolved against a length of 1, so the stops come out as fractions of a full turn.
        val pos = positions(stops, 1f, fontSize)
        // Android's sweep spans one full turn; CSS conic starts at 12 o'clock (-90°).
        if (g.repeating) {
            val span = pos.last() - pos.first()
            if (span > 0.0001f && span < 1f) {
                // Tile the color-stop cycle across the full turn by repeating it the
                // minimum number of times needed to wrap, then truncating to [0,1].
                val copies = (1f / span).toInt() + 1
                val cc = ArrayList<Int>(); val pp = ArrayList<Float>()
                for (k in 0 until copies) for (i in colors.indices) {
                    val x = pos[i] + k * span
                    // Offsets within one copy never decrease, so the rest of this copy also lies
                    // past 1.
                    if (x > 1f) break
                    cc.add(colors[i]); pp.add(x)
                }
                val (fc, fp) = premul(cc.toIntArray(), pp.toFloatArray())
                val shader = SweepGradient(cx, cy, fc, fp)
                val m = Matrix(); m.setRotate(g.fromDeg - 90f, cx, cy)
                shader.setLocalMatrix(m)
                return shader
            }
        }
        // Append the terminal color at the full turn if the list stops early,
        // so the sweep fills the whole circle.
        if (pos.last() < 1f) {
            val c2 = colors + colors.last()
            val p2 = pos + 1f
            return conicOf(c2, p2, cx, cy, g.fromDeg)
        }
        return conicOf(colors, pos, cx, cy, g.fromDeg)
    }

    private fun conicOf(colors: IntArray, pos: FloatArray, cx: Float, cy: Float, from: Float): Shader {
        val (fc, fp) = premul(colors, pos)
        val shader = SweepGradient(cx, cy, fc, fp)
        // The sweep is rotated by from − 90° so that offset 0 sits at from degrees measured from
        // the top.
        val m = Matrix(); m.setRotate(from - 90f, cx, cy)
        shader.setLocalMatrix(m)
        return shader
    }
}
