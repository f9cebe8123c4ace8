package com.rentaro.core.ai

import kotlin.math.abs
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

/**
 * Lock-On tracking: follows a marked box through a clip by face id
 * ([followFaces]), by detection boxes ([followBoxes]) or by template matching
 * on grey frames ([templateTrack]), each forward and backward from the frame
 * nearest the mark. [samples] turns the result into smoothed lock samples.
 */
object LockTrack {

    data class Box(val x: Double, val y: Double, val w: Double, val h: Double)

    class Seen(val t: Double, val b: Box?)

    /** A grey frame at time [t]: [w] x [h] values, row by row. */
    class Grey(val t: Double, val g: FloatArray, val w: Int, val h: Int)

    fun iou(a: Box, b: Box): Double {
        val x1 = maxOf(a.x, b.x)
        val y1 = maxOf(a.y, b.y)
        val x2 = minOf(a.x + a.w, b.x + b.w)
        val y2 = minOf(a.y + a.h, b.y + b.h)
        val inter = maxOf(0.0, x2 - x1) * maxOf(0.0, y2 - y1)
        /**
         * The floor avoids 0/0 when both boxes have zero area.
         */
        return inter / maxOf(1e-9, a.w * a.h + b.w * b.h - inter)
    }

    fun centreDist(a: Box, b: Box): Double =
        hypot(a.x + a.w / 2 - (b.x + b.w / 2), a.y + a.h / 2 - (b.y + b.h / 2))

    /**
     * Bounding box of the points whose visibility reaches [minVis] (all points
     * when [vis] is null), clamped to 0..1. Null if fewer than 3 points count
     * or the clamped box is empty.
     */
    fun boxOf(xs: FloatArray, ys: FloatArray, vis: FloatArray?, minVis: Float): Box? {
        val n = xs.size
        var count = 0
        var minX = Double.MAX_VALUE
        var minY = Double.MAX_VALUE
        var maxX = -Double.MAX_VALUE
        var maxY = -Double.MAX_VALUE
        for (i in 0 until n) {
            // A null vis counts every point.
            if ((vis?.get(i) ?: 1f) < minVis) continue
            count++
            minX = minOf(minX, xs[i].toDouble())
            maxX = maxOf(maxX, xs[i].toDouble())
            minY = minOf(minY, ys[i].toDouble())
            maxY = maxOf(maxY, ys[i].toDouble())
        }
        if (count < 3) return null
        val x0 = maxOf(0.0, minX)
        val y0 = maxOf(0.0, minY)
        val x1 = minOf(1.0, maxX)
        val y1 = minOf(1.0, maxY)
        if (!(x1 > x0 && y1 > y0)) return null
        return Box(x0, y0, x1 - x0, y1 - y0)
    }

    /** In the frame nearest [refMs], picks the face overlapping [box] most
     *  (at least 0.1 IoU), then follows its id forward and backward from
     *  that frame. Null if there are no frames or no such face. */
    fun followFaces(frames: List<Pair<Double, List<Pair<Int, Box>>>>, box: Box, refMs: Double): List<Seen>? {
        if (frames.isEmpty()) return null
        // Strict < keeps the earlier frame on a tie.
        val f0 = frames.reduce { a, b -> if (abs(b.first - refMs) < abs(a.first - refMs)) b else a }
        // Start at the face that overlaps the marked box most.
        val first = f0.second
            .map { it.first to iou(it.second, box) }
            .maxByOrNull { it.second }
        if (first == null || first.second < 0.1) return null
        val fwd = follow(first, box, frames.filter { it.first >= f0.first })
        val bwd = follow(first, box, frames.filter { it.first < f0.first }.asReversed()).asReversed()
        // The start frame is only in the forward run, so it appears once.
        return bwd + fwd
    }

    private fun follow(
        first: Pair<Int, Double>, face: Box,
        frames: List<Pair<Double, List<Pair<Int, Box>>>>,
    ): List<Seen> {
        var prevId = first.first
        var prev = face
        return frames.map { (t, dets) ->
            var pick: Pair<Int, Box>? = null
            // A matching id is kept however far its box moved. Overlap is only consulted once the
            // id is gone.
            for (f in dets) if (f.first == prevId) { pick = f; break }
            // Id lost: re-link to the face overlapping the last box most.
            if (pick == null) {
                val m = dets.map { it to iou(it.second, prev) }.maxByOrNull { it.second }
                if (m != null && m.second > 0.2) {
                    pick = m.first
                    prevId = m.first.first
                }
            }
            val b = pick?.second
            // A miss leaves prev at the last found box, so re-linking compares against that box.
            if (b != null) prev = b
            Seen(t, b)
        }
    }

    /** Follows [box] through the detection boxes, forward and backward from
     *  the frame nearest [refMs]. */
    fun followBoxes(frames: List<Pair<Double, List<Box>>>, box: Box, refMs: Double): List<Seen> {
        if (frames.isEmpty()) return emptyList()
        var f0 = 0
        for (i in frames.indices) if (abs(frames[i].first - refMs) < abs(frames[f0].first - refMs)) f0 = i
        val fwd = go(box, frames, frames.indices.filter { it >= f0 })
        val bwd = go(box, frames, frames.indices.filter { it < f0 }.asReversed()).asReversed()
        return bwd + fwd
    }

    private fun pickNear(dets: List<Box>, prev: Box): Box? =
        dets.map { it to (iou(it, prev) - centreDist(it, prev)) }.maxByOrNull { it.second }?.first

    private fun go(box: Box, frames: List<Pair<Double, List<Box>>>, order: List<Int>): List<Seen> {
        var prev = box
        return order.map { fi ->
            val m = pickNear(frames[fi].second, prev)
            // A candidate is accepted if it overlaps a little, or if its centre lies within the
            // larger side of the last box.
            val ok = m != null && (iou(m, prev) > 0.05 || centreDist(m, prev) < maxOf(prev.w, prev.h))
            val b = if (ok) m else null
            if (b != null) prev = b
            Seen(frames[fi].first, b)
        }
    }

    /** Zero-mean, unit-norm template cut from [g] at ([x0], [y0]). */
    private fun templ(n: Int, th: Int, tw: Int, W: Int, g: FloatArray, x0: Int, y0: Int): FloatArray {
        val t = FloatArray(n)
        var m = 0.0
        for (y in 0 until th) for (x in 0 until tw) {
            val v = g[(y0 + y) * W + x0 + x]
            t[y * tw + x] = v
            m += v
        }
        m /= n
        var nm = 0.0
        for (i in 0 until n) {
            t[i] = (t[i] - m).toFloat()
            nm += t[i] * t[i]
        }
        nm = sqrt(nm)
        // A flat patch has zero norm. Dividing by 1 instead leaves an all-zero template that
        // scores 0 everywhere.
        if (nm == 0.0) nm = 1.0
        for (i in 0 until n) t[i] = (t[i] / nm).toFloat()
        return t
    }

    /** Summed-area tables of the values and of their squares. */
    private class Tables(val s: DoubleArray, val q: DoubleArray)

    private fun tables(W: Int, H: Int, g: FloatArray): Tables {
        val W1 = W + 1
        val s = DoubleArray(W1 * (H + 1))
        val q = DoubleArray(W1 * (H + 1))
        for (y in 0 until H) {
            var rs = 0.0
            var rq = 0.0
            for (x in 0 until W) {
                val v = g[y * W + x].toDouble()
                rs += v
                rq += v * v
                // Each cell holds the cell above plus the running row sum. The extra zero row and
                // column let TS read index 0 without bounds checks.
                s[(y + 1) * W1 + x + 1] = s[y * W1 + x + 1] + rs
                q[(y + 1) * W1 + x + 1] = q[y * W1 + x + 1] + rq
            }
        }
        return Tables(s, q)
    }

    /**
     * Sums the half-open rectangle [ax,bx) x [ay,by) with four lookups.
     */
    private inline fun TS(table: DoubleArray, W1: Int, ax: Int, ay: Int, bx: Int, by: Int): Double =
        table[by * W1 + bx] - table[by * W1 + ax] - table[ay * W1 + bx] + table[ay * W1 + ax]

    /** Normalised cross-correlation of the template at (px,py) — how like the
     *  marked object this patch is. */
    private fun score(
        tw: Int, th: Int, n: Int, W: Int, g: FloatArray, tb: Tables, t: FloatArray,
        px: Int, py: Int,
    ): Double {
        val W1 = W + 1
        val ws = TS(tb.s, W1, px, py, px + tw, py + th)
        val wq = TS(tb.q, W1, px, py, px + tw, py + th)
        // With a zero-mean, unit-norm template, the sum of g times t equals the patch's deviation
        // from its own mean times t. wq minus ws squared over n is the patch's sum of squared
        // deviations. Dividing by its root gives a correlation in -1..1. The 1e-6 floor keeps a
        // flat patch from dividing by zero.
        val patVar = maxOf(1e-6, wq - ws * ws / n)
        var c = 0.0
        var row = py * W + px
        var ti = 0
        for (yy in 0 until th) {
            val ri = row
            for (xx in 0 until tw) c += g[ri + xx] * t[ti++]
            row += W
        }
        return c / sqrt(patVar)
    }

    /**
     * Tracks [box] by template matching, forward and backward from the frame
     * nearest [refMs]. Each frame gets a coarse step-2 search around the last
     * position, then a 3x3 refinement around the best spot. A match above 0.35
     * moves the box; above 0.6 the patch found is blended into the template.
     */
    fun templateTrack(frames: List<Grey>, box: Box, refMs: Double): List<Seen> {
        if (frames.isEmpty()) return emptyList()
        val W = frames[0].w
        val H = frames[0].h
        val tw = maxOf(6, Analysis.jr(box.w * W).toInt())
        val th = maxOf(6, Analysis.jr(box.h * H).toInt())
        var f0 = 0
        for (i in frames.indices) if (abs(frames[i].t - refMs) < abs(frames[f0].t - refMs)) f0 = i
        // Clamped so the whole template lies inside the frame; the template is at least 6 px on
        // each side.
        val x0 = max(0, min(W - tw, Analysis.jr(box.x * W).toInt()))
        val y0 = max(0, min(H - th, Analysis.jr(box.y * H).toInt()))
        val n = tw * th
        fun trackRun(order: List<Int>): List<Seen> {
            // Each run starts from the start frame's template and position. Blends made going
            // forward never reach the backward run.
            var t = templ(n, th, tw, W, frames[f0].g, x0, y0)
            val sr = maxOf(4, Analysis.jr(maxOf(tw, th) * 0.6).toInt())
            var px = x0
            var py = y0
            return order.map { fi ->
                val g = frames[fi].g
                val tb = tables(W, H, g)
                // -2 is below any correlation, so the first in-bounds spot always wins. If no spot
                // fits, bs stays -2 and the frame counts as lost.
                var bs = -2.0
                var bx = px
                var by = py
                fun at(x: Int, y: Int) {
                    if (x < 0 || y < 0 || x > W - tw || y > H - th) return
                    val c = score(tw, th, n, W, g, tb, t, x, y)
                    if (c > bs) { bs = c; bx = x; by = y }
                }
                var dy = -sr
                while (dy <= sr) {
                    var dx = -sr
                    // The step-2 grid skips odd offsets; the 3x3 pass below covers the neighbours
                    // of the best grid spot. For example, a 40x20 template gives sr 24, which is
                    // 25 x 25 = 625 coarse spots.
                    while (dx <= sr) { at(px + dx, py + dy); dx += 2 }
                    dy += 2
                }
                val ax = bx
                val ay = by
                var fy = -1
                while (fy <= 1) {
                    var fx = -1
                    while (fx <= 1) { at(ax + fx, ay + fy); fx++ }
                    fy++
                }
                val ok = bs > 0.35
                if (ok) {
                    px = bx
                    py = by
                    // Confident match: blend the patch found into the template.
                    if (bs > 0.6) {
                        val stamp = templ(n, th, tw, W, g, bx, by)
                        val t2 = FloatArray(n)
                        var nm = 0.0
                        for (i in 0 until n) {
                            // Both inputs are zero-mean, so the 90/10 blend stays zero-mean. Its
                            // norm can drop below 1, so it is normalised again.
                            t2[i] = 0.9f * t[i] + 0.1f * stamp[i]
                            nm += t2[i] * t2[i]
                        }
                        nm = sqrt(nm)
                        if (nm == 0.0) nm = 1.0
                        for (i in 0 until n) t2[i] = (t2[i] / nm).toFloat()
                        t = t2
                    }
                }
                // The box keeps the template's size; only its position moves.
                val b = if (ok) Box(bx / W.toDouble(), by / H.toDouble(), tw / W.toDouble(), th / H.toDouble()) else null
                Seen(frames[fi].t, b)
            }
        }
        val fwd = trackRun(frames.indices.filter { it >= f0 })
        // Backward from the same start frame, turned back into time order.
        val bwd = trackRun(frames.indices.filter { it < f0 }.asReversed()).asReversed()
        return bwd + fwd
    }

    /** Smoothed Lock-On samples: centre x and y over 150 ms, size over
     *  300 ms. Null if under two found frames. */
    fun samples(raw: List<Seen>): List<Analysis.LockSample>? {
        val got = raw.filter { it.b != null }
        if (got.size < 2) return null
        val times = raw.map { it.t }
        val cxs = times.map { t ->
            val (a, b) = sampleAt(got, t)
            val ca = a.b!!
            val cb = b.b!!
            // Interpolates the centre and the diagonal between the found frames around t. For
            // example, centre x 0.4 at 100 ms and 0.6 at 200 ms gives 0.5 at 150 ms.
            Triple(ca.x + ca.w / 2 + (cb.x + cb.w / 2 - ca.x - ca.w / 2) * f(a, b, t), ca.y + ca.h / 2 + (cb.y + cb.h / 2 - ca.y - ca.h / 2) * f(a, b, t), hypot(ca.w, ca.h) + (hypot(cb.w, cb.h) - hypot(ca.w, ca.h)) * f(a, b, t))
        }
        val scx = Analysis.smooth(times, cxs.map { it.first }, 150.0)
        val scy = Analysis.smooth(times, cxs.map { it.second }, 150.0)
        val ss = Analysis.smooth(times, cxs.map { it.third }, 300.0)
        return times.indices.map { i -> Analysis.LockSample(times[i], scx[i], scy[i], ss[i]) }
    }

    /**
     * Equal times give 0 rather than dividing by zero.
     */
    private fun f(a: Seen, b: Seen, t: Double): Double =
        if (b.t > a.t) (t - a.t) / (b.t - a.t) else 0.0

    /**
     * Gives the last found frame at or before t and the first at or after it. Times outside the
     * found range get the same frame twice, so the edge value is held.
     */
    private fun sampleAt(got: List<Seen>, t: Double): Pair<Seen, Seen> {
        var a = got[0]
        var b = got[got.size - 1]
        for (g in got) {
            if (g.t <= t) a = g
            if (g.t >= t) { b = g; break }
        }
        return a to b
    }
}
