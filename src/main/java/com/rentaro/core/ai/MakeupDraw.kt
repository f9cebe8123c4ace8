/*
 * Paints makeup onto detected faces by turning normalized landmark coordinates into overlay pixel
 * geometry and recording fills, strokes, gradients and blurred shapes into a set of Ctx2D
 * contexts. draw builds a Face for each painted face with faceOf, which provides the landmark
 * lookup, the unit face axes, the splined eye contours and a seed. It then calls each part painter
 * in a fixed order. Every painter looks up its preset by id in MakeupData and draws nothing when
 * the id is unknown. Painters share per-context state such as blur, globalAlpha, line width and
 * styles, and they reset blur (and alpha where they change it) before returning. rect gives the
 * pixel box the strokes can reach, and uses reports which context groups the requested parts will
 * write to.
 */
package com.rentaro.core.ai

import java.math.BigDecimal
import java.math.RoundingMode
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.floor
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.tan

/** landmark 락된 얼굴 메이크업 페인터 (Ctx2D 기록). */
object MakeupDraw {
    // ─────────────────────────── 해석된 얼굴 지오메트리(오버레이 픽셀) ───────────────────────────
    private class V(val x: Double, val y: Double)
    /**
     * Per-eye geometry: the corner points, upper and lower lid splines that both run from the
     * outer to the inner corner, the corner distance ew used as the eye's size unit, the up
     * direction (the negated face ey axis), the corner midpoint c, and the open-outline landmark
     * indices used for clipping.
     */
    private class Eye(val outer: V, val inner: V, val upper: List<V>, val lower: List<V>,
              val ew: Double, val up: V, val c: V, val open: IntArray)
    /**
     * P maps a landmark index to overlay pixels. w is the face width from Faces.geo. ex and ey are
     * unit face axes, with ey oriented so that it agrees with the direction from landmark 10 to
     * 152. seed keeps the random strokes repeatable for a given face.
     */
    private class Face(val P: (Int) -> V, val w: Double, val eyes: List<Eye>, val ex: V, val ey: V, val seed: Int)

    /**
     * Landmark indices for one eye: the corners, the lid points between them in outer-to-inner
     * order, the open outline, the iris centre with its ring samples, and the top and bottom brow
     * rows.
     */
    private class EyeIdx(val outer: Int, val inner: Int, val upper: IntArray, val lower: IntArray,
                         val open: IntArray, val iris: Int, val ring: IntArray,
                         val browTop: IntArray, val browBot: IntArray)

    /**
     * The eye index bi used in the painters is a position in this list and also in Face.eyes,
     * because faceOf builds Face.eyes from this list in the same order.
     */
    private val EYES = listOf(
        EyeIdx(33, 133, intArrayOf(246, 161, 160, 159, 158, 157, 173),
               intArrayOf(7, 163, 144, 145, 153, 154, 155), Faces.EYE_R, 468,
               intArrayOf(469, 470, 471, 472), intArrayOf(70, 63, 105, 66, 107), intArrayOf(46, 53, 52, 65, 55)),
        EyeIdx(263, 362, intArrayOf(466, 388, 387, 386, 385, 384, 398),
               intArrayOf(249, 390, 373, 374, 380, 381, 382), Faces.EYE_L, 473,
               intArrayOf(474, 475, 476, 477), intArrayOf(300, 293, 334, 296, 336), intArrayOf(276, 283, 282, 295, 285)))

    /**
     * Every vector helper returns a new V and never changes its inputs.
     */
    private fun add(a: V, b: V) = V(a.x + b.x, a.y + b.y)
    private fun sub(a: V, b: V) = V(a.x - b.x, a.y - b.y)
    private fun mul(a: V, k: Double) = V(a.x * k, a.y * k)
    private fun len(a: V) = hypot(a.x, a.y)
    /**
     * A zero-length vector is divided by 1, so it stays zero instead of becoming NaN.
     */
    private fun norm(a: V): V { val l = len(a).let { if (it == 0.0) 1.0 else it }; return V(a.x / l, a.y / l) }
    private fun lerp(a: V, b: V, t: Double) = V(a.x + (b.x - a.x) * t, a.y + (b.y - a.y) * t)
    /**
     * This is the standard 2D rotation by r radians, turning +x toward +y.
     */
    private fun rot(a: V, r: Double): V {
        val c = cos(r); val s = sin(r); return V(a.x * c - a.y * s, a.x * s + a.y * c)
    }
    /**
     * This is a Hermite smoothstep: it returns 0 at or below e0 and 1 at or above e1. For example,
     * smooth(0, 0.4, 0.2) gives t = 0.5 and 0.25 * 2 = 0.5.
     */
    private fun smooth(e0: Double, e1: Double, x: Double): Double {
        val t = ((x - e0) / (e1 - e0)).coerceIn(0.0, 1.0)
        return t * t * (3 - 2 * t)
    }

    /**
     * Parses the six characters after the first one, so "#ff8800" gives 0xFF8800. Anything past
     * the seventh character is ignored.
     */
    fun hex(c: String): Int = c.substring(1, 7).toInt(16)
    /**
     * Blends each 8-bit channel (red at shift 16, green at 8, blue at 0) linearly, then rounds and
     * clamps it. t = 0 returns c and t = 1 returns d. For example, a channel of 0x00 blended
     * toward 0xFF at 0.6 gives 153.
     */
    private fun mixHex(c: String, d: String, t: Double): Int {
        val a = hex(c); val b = hex(d)
        var out = 0
        for (k in intArrayOf(16, 8, 0)) {
            val av = (a shr k) and 0xff; val bv = (b shr k) and 0xff
            val r = (av + (bv - av) * t).roundToInt().coerceIn(0, 255)
            out = out or (r shl k)
        }
        return out
    }
    /** a(packed 24-bit) 를 mixHex(c, #d, t) 와 비트-동치 혼합 (d = hex(suffix)). */
    private fun mixRgb(a: Int, d: String, t: Double): Int {
        val b = hex(d)
        var out = 0
        for (k in intArrayOf(16, 8, 0)) {
            val av = (a shr k) and 0xff; val bv = (b shr k) and 0xff
            val r = (av + (bv - av) * t).roundToInt().coerceIn(0, 255)
            out = out or (r shl k)
        }
        return out
    }
    private fun fixed(x: Double, d: Int): Double {
        // 스케일 값이 .5 경계에 걸리면 x 의 정확한 이진값을 half-up 으로 반올림, 아니면 스케일 후 반올림
        val f = if (d == 3) 1000.0 else 100.0
        val s = x * f
        // Near a tie, the decision uses the exact binary value of x. So a decimal fraction stored
        // slightly below its half rounds down, even when x * f lands exactly on .5 after scaling.
        return if (abs(s - floor(s) - 0.5) < 1e-6) BigDecimal(x).setScale(d, RoundingMode.HALF_UP).toDouble()
               else Math.round(s) / f
    }

    // ─────────────────────────── 페인트를 전에 볼 사각형 ───────────────────────────
    class Rect(val x: Int, val y: Int, val w: Int, val h: Int)
    /**
     * Pads every landmark by 15% of the face width on the left, right and top, but by only 10%
     * below. It takes the union over all faces, snaps the box outward to a 32-pixel grid and clips
     * it to the overlay. The result is null when there are no faces or when either clipped side is
     * under 4 px.
     */
    fun rect(faces: List<Faces.Face>, width: Int, height: Int): Rect? {
        if (faces.isEmpty()) return null
        var minX = Double.POSITIVE_INFINITY; var minY = Double.POSITIVE_INFINITY
        var maxX = Double.NEGATIVE_INFINITY; var maxY = Double.NEGATIVE_INFINITY
        for (f in faces) {
            val g = Faces.geo(f, width.toDouble(), height.toDouble())
            var i = 0
            // f.p holds interleaved normalized x,y pairs, so i steps by 2 and each value is scaled
            // by the overlay size.
            while (i < f.p.size) {
                val x = f.p[i] * width.toDouble(); val y = f.p[i + 1] * height.toDouble()
                minX = min(minX, x - g.w * 0.15); maxX = max(maxX, x + g.w * 0.15)
                minY = min(minY, y - g.w * 0.15); maxY = max(maxY, y + g.w * 0.1)
                i += 2
            }
        }
        /**
         * Snapping example: minX = 70 gives floor(70/32) * 32 = 64. A maxX of 1000 on a 980-wide
         * overlay ceils to 1024 and is clipped to 980, so w = 916.
         */
        val x = max(0, (floor(minX / 32) * 32).toInt())
        val y = max(0, (floor(minY / 32) * 32).toInt())
        val w = min(width, (ceil(maxX / 32) * 32).toInt()) - x
        val h = min(height, (ceil(maxY / 32) * 32).toInt()) - y
        if (w < 4 || h < 4) return null
        return Rect(x, y, w, h)
    }

    // ─────────────────────────── 스플라인(캣멀-롬) ───────────────────────────
    private fun splineC(t: Double, p0: Double, p1: Double, p2: Double, p3: Double): Double {
        // Uniform Catmull-Rom segment: it returns p1 at t = 0 and p2 at t = 1, while p0 and p3 set
        // the tangents at the two ends.
        return 0.5 * ((2 * p1) + (-p0 + p2) * t + (2 * p0 - 5 * p1 + 4 * p2 - p3) * t * t + (-p0 + 3 * p1 - 3 * p2 + p3) * t * t * t)
    }
    /**
     * Resamples the control points to n evenly spaced parameter steps that pass through every
     * control point. The end segments reuse the first or last point as the missing neighbour. The
     * function needs n >= 2 and at least two points.
     */
    private fun spline(pts: List<V>, n: Int): List<V> {
        val out = ArrayList<V>(n)
        for (i in 0 until n) {
            val tt = i.toDouble() / (n - 1) * (pts.size - 1)
            // Clamping k to size - 2 keeps the final sample on the last segment with t = 1. For
            // example, with 9 points and n = 24, i = 23 gives tt = 8, k = 7 and t = 1, which
            // returns the last point.
            val k = min(pts.size - 2, floor(tt).toInt())
            val t = tt - k
            val p0 = pts[max(0, k - 1)]; val p1 = pts[k]; val p2 = pts[k + 1]; val p3 = pts[min(pts.size - 1, k + 2)]
            out.add(V(splineC(t, p0.x, p1.x, p2.x, p3.x), splineC(t, p0.y, p1.y, p2.y, p3.y)))
        }
        return out
    }

    /**
     * index is added into the seed, so two faces with the same id still get different random
     * patterns.
     */
    private fun faceOf(f: Faces.Face, w: Double, h: Double, index: Int): Face {
        val P = { i: Int -> V(f.p[i * 2] * w, f.p[i * 2 + 1] * h) }
        val geo = Faces.geo(f, w, h)
        // ex is the unit vector from landmark 234 to 454. ey is its perpendicular, flipped when
        // its dot product with (152 - 10) is negative.
        var ex = norm(sub(P(454), P(234)))
        var ey = V(-ex.y, ex.x)
        if (sub(P(152), P(10)).let { it.x * ey.x + it.y * ey.y < 0 }) ey = mul(ey, -1.0)
        val eyes = EYES.map { e ->
            val o = P(e.outer); val i = P(e.inner)
            // Each lid spline runs through the outer corner, the listed lid points and then the
            // inner corner, so sample 0 is always the outer end. The upper lid gets 24 samples and
            // the lower lid 20.
            val upper = spline(listOf(o) + e.upper.map(P) + listOf(i), 24)
            val lower = spline(listOf(o) + e.lower.map(P) + listOf(i), 20)
            Eye(o, i, upper, lower, len(sub(i, o)), mul(ey, -1.0), lerp(o, i, 0.5), e.open)
        }
        // The seed is id * 7919 + index in Int arithmetic, which wraps on overflow.
        return Face(P, geo.w, eyes, ex, ey, f.id * 7919 + index)
    }

    // ─────────────────────────── 페인터 ───────────────────────────
    class Paint(val face: Faces.Face, val layers: List<MakeupData.Layer>)

    /**
     * These are the destination contexts; draw decides which painter writes to each one, and uses
     * reports which of them any part will touch.
     */
    class Layers(val mul: Ctx2D, val col: Ctx2D, val scr: Ctx2D, val nrm: Ctx2D,
                 val shade: Ctx2D, val light: Ctx2D, val hl: Ctx2D)

    /**
     * Only the first layer of each part is painted; later layers naming the same part are ignored.
     */
    private fun layerOf(p: Paint, part: String) = p.layers.firstOrNull { it.part == part }

    /**
     * Starts a new closed path without filling or stroking it; callers fill or clip it afterwards.
     */
    private fun poly(ctx: Ctx2D, pts: List<V>) {
        ctx.beginPath(); pts.forEachIndexed { i, v -> if (i > 0) ctx.lineTo(v.x, v.y) else ctx.moveTo(v.x, v.y) }; ctx.closePath()
    }
    /**
     * Radii below 0.5 px are raised to 0.5 px.
     */
    private fun ellipse(ctx: Ctx2D, c: V, rx: Double, ry: Double, ang: Double = 0.0) {
        ctx.beginPath(); ctx.ellipse(c.x, c.y, max(0.5, rx), max(0.5, ry), ang)
    }
    /**
     * A radius of 0.4 px or less turns blur off, and larger radii are rounded to two decimals. The
     * setting stays on the context, so painters reset it when they finish.
     */
    private fun blur(ctx: Ctx2D, px: Double) { ctx.blur = if (px > 0.4) fixed(px, 2) else 0.0 }
    /**
     * Alpha is clamped to [0, 1] and rounded to three decimals before reaching any paint.
     */
    private fun al(a: Double) = fixed(a.coerceIn(0.0, 1.0), 3)
    private fun solid(c: String, a: Double) = Paint2D.Solid(hex(c), al(a))
    private fun solid(rgb: Int, a: Double) = Paint2D.Solid(rgb, al(a))
    private fun white(a: Double) = Paint2D.Solid(0xFFFFFF, al(min(1.0, a)))

    /**
     * Moves the origin to c, rotates by ang and squashes the y axis by ry/rx, so a circle of
     * radius rx becomes an ellipse with radii rx and ry. Alpha falls from a at the centre to 0.55a
     * at 55% of the radius and to 0 at the edge. The caller sets any blur beforehand.
     */
    private fun glow(ctx: Ctx2D, c: V, rx: Double, ry: Double, ang: Double, color: Int, a: Double) {
        ctx.save(); ctx.translate(c.x, c.y); ctx.rotate(ang); ctx.scale(1.0, ry / max(rx, 0.001))
        ctx.fillStyle(Paint2D.Radial(0.0, 0.0, rx, listOf(
            Paint2D.Stop(0.0, color, al(a)), Paint2D.Stop(0.55, color, al(a * 0.55)), Paint2D.Stop(1.0, color, 0.0))))
        ctx.beginPath(); ctx.arc(0.0, 0.0, rx); ctx.fill(); ctx.restore()
    }

    // ── lashes ──
    private fun drawLashes(ctx: Ctx2D, face: Face, id: String, a: Double) {
        // Makes two passes per eye along the upper lid. Pass 0 draws el.n lashes; pass 1 draws 70%
        // as many, 55% as long and at 80% alpha. After the passes the lid line is stroked, and
        // lower lashes are added when el.lower > 0. Each eye has its own Rng seed.
        val el = MakeupData.LASHES.firstOrNull { it.id == id } ?: return
        ctx.blur = 0.0; ctx.lineCap = "round"; ctx.strokeStyle(solid(0x120E0D, 1.0))
        for ((bi, be) in face.eyes.withIndex()) {
            val rnd = Rng(face.seed + bi * 101 + 7)
            val lt = norm(sub(be.outer, be.inner))
            // When ew is under 100 px this value is at most 0.4, so blur stays off.
            blur(ctx, max(0.3, be.ew * 0.004)); ctx.fillStyle(solid(0x120E0D, 1.0))
            for (ln in 0 until 2) {
                val n = if (ln == 1) (el.n * 0.7).roundToInt() else el.n
                for (i in 0 until n) {
                    // f is the position along the lid from the outer end (0) to the inner end (1),
                    // jittered by up to ±0.3 of a slot and kept within [0.02, 0.98]. tt = 1 - f is
                    // therefore 1 at the outer end.
                    val f = min(0.98, max(0.02, (i + 0.5 + (rnd.next() - 0.5) * 0.6) / n)); val tt = 1 - f
                    val (base, n2) = along(be.upper, f)
                    // The segment normal is flipped when needed so that it points to the up side
                    // of the eye.
                    var out = V(-n2.y, n2.x); if (out.x * be.up.x + out.y * be.up.y < 0) out = mul(out, -1.0)
                    // Lashes lean toward the outer corner along lt by about 1.1 at the outer end
                    // and 0.35 at the inner end, with ±0.075 jitter.
                    val fanD = (0.75 * tt * tt + 0.35 + (rnd.next() - 0.5) * 0.15)
                    val dir = norm(add(out, mul(lt, fanD)))
                    // Length scales with ew and the preset. It drops to 40% at the inner end
                    // through smooth (full length from tt >= 0.4), grows by el.outer * tt² toward
                    // the outer end, and varies randomly between 0.8 and 1.2.
                    val len = be.ew * el.len * 0.78 * (if (ln == 1) 0.55 else 1.0) * (smooth(0.0, 0.4, tt) * 0.6 + 0.4) * (1 + el.outer * tt * tt) * (0.8 + rnd.next() * 0.4)
                    var tip = add(base, mul(dir, len))
                    // With clumping, on the first pass every lash except the middle one of each
                    // group of three has its tip pulled 55% toward a tip grown from the group's
                    // centre position fr2, using this lash's direction and length.
                    if (el.clump && ln == 0 && i % 3 != 1) {
                        val pr = floor(i / 3.0); val fr2 = min(0.98, (pr * 3 + 1.5) / n)
                        tip = lerp(tip, add(along(be.upper, fr2).first, mul(dir, len)), 0.55)
                    }
                    // The control point bows the lash toward the up side by a curl-dependent
                    // fraction of its length.
                    val mid = add(lerp(base, tip, 0.45), mul(out, len * (el.curl * 0.3 + 0.18)))
                    // Two quad curves share the tip and start from opposite sides of this base
                    // offset, which gives a tapered filled shape.
                    val side = mul(norm(V(-dir.y, dir.x)), max(0.35, be.ew * 0.0075))
                    ctx.globalAlpha = (0.6 + rnd.next() * 0.35) * a * (if (ln == 1) 0.8 else 1.0)
                    ctx.beginPath()
                    ctx.moveTo(base.x - side.x, base.y - side.y)
                    ctx.quadTo(mid.x - side.x * 0.5, mid.y - side.y * 0.5, tip.x, tip.y)
                    ctx.quadTo(mid.x + side.x * 0.5, mid.y + side.y * 0.5, base.x + side.x, base.y + side.y)
                    ctx.closePath(); ctx.fill()
                }
            }
            // Blur is cleared before the lid line; the stroke colour set at the start still
            // applies.
            ctx.blur = 0.0; ctx.globalAlpha = 0.6 * a; ctx.lineWidth = max(0.8, be.ew * 0.025)
            ctx.beginPath(); be.upper.forEachIndexed { i, v -> if (i > 0) ctx.lineTo(v.x, v.y) else ctx.moveTo(v.x, v.y) }
            ctx.stroke()
            if (el.lower > 0) {
                // Lower lashes are 40% as many as the upper ones, spread over fractions 0.05 to
                // under 0.70 of the lower lid from the outer end. Their normal is flipped away
                // from up, and they get shorter toward the inner end. An m of 0 draws none.
                val m = (el.n * 0.4).roundToInt()
                for (i in 0 until m) {
                    val f = 0.05 + (i.toDouble() / m) * 0.65
                    val (base, n2) = along(be.lower, f)
                    var out = V(-n2.y, n2.x); if (out.x * be.up.x + out.y * be.up.y > 0) out = mul(out, -1.0)
                    val dir = norm(add(out, mul(lt, (1 - f) * 0.3)))
                    val len = be.ew * el.lower * (1 - f * 0.6) * (0.8 + rnd.next() * 0.4)
                    ctx.globalAlpha = 0.6 * a; ctx.lineWidth = max(0.5, be.ew * 0.011)
                    ctx.beginPath(); ctx.moveTo(base.x, base.y); ctx.lineTo(base.x + dir.x * len, base.y + dir.y * len); ctx.stroke()
                }
            }
        }
        // Only globalAlpha is restored here; line cap, width and styles stay as they were left on
        // this context.
        ctx.globalAlpha = 1.0
    }
    /**
     * Finds a point by index fraction, not by arc length, and also returns the unit direction of
     * its segment. For example, with 24 points and f = 0.5, s = 11.5, i = 11 and t = 0.5. An f of
     * 1 stays on the last segment.
     */
    private fun along(list: List<V>, f: Double): Pair<V, V> {
        val s = f * (list.size - 1); val i = min(list.size - 2, floor(s).toInt()); val t = s - i
        return lerp(list[i], list[i + 1], t) to norm(sub(list[i + 1], list[i]))
    }

    // ── shadow ──
    private fun lidToBrow(face: Face, bi: Int): Double {
        // Measures from the middle upper-lid landmark (position 3 of 7) to the middle brow-bottom
        // landmark (position 2 of 5). The shadow height scales with this distance.
        val e = EYES[bi]
        return len(sub(face.P(e.upper[3]), face.P(e.browBot[2])))
    }
    private fun drawShadow(mulC: Ctx2D, scr: Ctx2D, face: Face, id: String, a: Double) {
        // The shadow is a band between the upper lid and a raised copy of it, filled on mulC with
        // a gradient along up that runs from el.deep at the lid to el.color and fades out at
        // reach. A shimmer glow goes to scr only when el.shimmer > 0.
        val el = MakeupData.SHADOWS.firstOrNull { it.id == id } ?: return
        for ((bi, be) in face.eyes.withIndex()) {
            val reach = lidToBrow(face, bi) * el.height
            // f is 1 at the outer end and 0 at the inner end. The lift factor is 0.35 at the outer
            // end, about 0.645 at the inner end, and reaches 1 at f ≈ 0.41. Points are also pushed
            // toward the outer corner in proportion to f.
            val upperCreased = be.upper.mapIndexed { i, v ->
                val f = 1 - i.toDouble() / (be.upper.size - 1)
                val up = 0.35 + 0.65 * sin(min(1.0, 0.15 + f * 0.85) * PI)
                val out = mul(norm(sub(be.outer, be.inner)), reach * up * 0.25 * f)
                add(add(v, mul(be.up, reach * up)), out)
            }
            // The lid points followed by the raised points in reverse order form one closed
            // outline without crossings.
            val region = be.upper + upperCreased.asReversed()
            blur(mulC, be.ew * 0.08)
            // Any shadow preset that reaches this line needs a non-null color, or !! throws.
            val base = hex(el.color!!); val deep = hex(el.deep)
            mulC.fillStyle(Paint2D.Linear(be.c.x, be.c.y, be.c.x + be.up.x * reach, be.c.y + be.up.y * reach, listOf(
                Paint2D.Stop(0.0, deep, al(0.95 * a)), Paint2D.Stop(0.3, deep, al(0.8 * a)),
                Paint2D.Stop(0.6, base, al(0.6 * a)), Paint2D.Stop(1.0, base, 0.0))))
            poly(mulC, region); mulC.fill()
            if (el.shimmer > 0) {
                blur(scr, be.ew * 0.1)
                // The glow sits above the corner midpoint by 30% of reach, is tilted along the
                // corner line and is tinted 60% toward white.
                val ll = add(lerp(be.outer, be.inner, 0.5), mul(be.up, reach * 0.3))
                glow(scr, ll, be.ew * 0.25, be.ew * 0.12, atan2(be.inner.y - be.outer.y, be.inner.x - be.outer.x),
                    mixHex(el.color!!, "#ffffff", 0.6), el.shimmer * a)
            }
        }
        mulC.blur = 0.0; scr.blur = 0.0
    }

    // ── liner ──
    private fun linerThick(e: Eye, el: MakeupData.Liner, e1: Double) =
        e.ew * el.thick * (0.2 + smooth(0.0, 0.9, e1) * 0.8)
    /**
     * The liner band sits above the upper lid with thickness ew * el.thick * (0.2 + 0.8 *
     * smooth(0, 0.9, e1)), where e1 is 1 at the outer end. That gives 20% of full thickness at the
     * inner corner and full thickness from e1 = 0.9 outward.
     */
    private fun drawLiner(ctx: Ctx2D, face: Face, id: String, a: Double) {
        val el = MakeupData.LINERS.firstOrNull { it.id == id } ?: return
        for (e in face.eyes) {
            val dir = norm(sub(e.outer, e.inner))
            val region = e.upper + e.upper.mapIndexed { i, v ->
                add(v, mul(e.up, linerThick(e, el, 1 - i.toDouble() / (e.upper.size - 1))))
            }.asReversed()
            blur(ctx, e.ew * 0.012); ctx.fillStyle(solid(0x0D0B0B, a)); poly(ctx, region); ctx.fill()
            if (el.wing > 0) {
                // The sign depends on which side of the inner corner the outer corner lies, so the
                // wing angle mirrors between the two eyes.
                val sign = if (dir.x > 0.0) -1 else 1
                val ang = el.angle * PI / 180
                // The wing direction is the outward direction rotated by el.angle degrees, pushed
                // toward up by tan(angle) * 0.6 and then renormalized.
                val tip = norm(add(norm(rot(dir, sign * ang)), mul(e.up, tan(ang) * 0.6)))
                val topOut = add(e.outer, mul(e.up, linerThick(e, el, 1.0)))
                val tipOut = add(e.outer, mul(tip, e.ew * el.wing))
                val ctrl = add(lerp(topOut, tipOut, 0.5), mul(e.up, e.ew * 0.02))
                // The wing is filled from the liner's top at the outer corner, curving out to the
                // tip and back to a point 1% of ew below the corner.
                ctx.beginPath(); ctx.moveTo(topOut.x, topOut.y)
                ctx.quadTo(ctrl.x, ctrl.y, tipOut.x, tipOut.y)
                ctx.lineTo(e.outer.x - e.up.x * e.ew * 0.01, e.outer.y - e.up.y * e.ew * 0.01)
                ctx.closePath(); ctx.fill()
            }
            if (el.lower) {
                ctx.lineCap = "round"; ctx.strokeStyle(solid(0x0D0B0B, 0.85 * a))
                ctx.lineWidth = max(0.8, e.ew * el.thick * 0.5)
                // The lower line covers the first 55% of the lower spline from the outer end; 20
                // samples, for example, take 11. A short tail from lower[2] follows at half the
                // wing angle and 60% of the wing length.
                ctx.beginPath(); e.lower.take((e.lower.size * 0.55).roundToInt())
                    .forEachIndexed { i, v -> if (i > 0) ctx.lineTo(v.x, v.y) else ctx.moveTo(v.x, v.y) }
                ctx.stroke()
                val sign = if (dir.x > 0.0) -1 else 1
                val tip = norm(rot(dir, sign * (el.angle * 0.5 * PI / 180)))
                val tipOut = add(e.outer, mul(tip, e.ew * el.wing * 0.6))
                ctx.beginPath(); ctx.moveTo(e.lower[2].x, e.lower[2].y); ctx.lineTo(tipOut.x, tipOut.y); ctx.stroke()
            }
        }
        ctx.blur = 0.0
    }

    // ── brows ──
    private fun peakUp(el: MakeupData.Brow, u: Double) =
        if (el.sharp) max(0.0, 1 - abs(u - el.peak) / 0.45) else exp(-(u - el.peak).pow(2) / 0.06)
    /**
     * The brow width rises from 0.85 at u = 0 to 1.0 at el.peak, then falls to 0.2 at u = 1
     * following t^1.3. For example, with peak 0.6 and u = 0.8, t = 0.5 and the result is 1 - 0.406
     * * 0.8 ≈ 0.675.
     */
    private fun shape(el: MakeupData.Brow, u: Double): Double {
        if (u < el.peak) return 0.85 + (u / el.peak) * 0.15
        val t = (u - el.peak) / (1 - el.peak)
        return 1 - t.pow(1.3) * 0.8
    }
    private fun drawBrows(ctx: Ctx2D, face: Face, id: String, a: Double) {
        // peakUp lifts the centre line around el.peak, using a triangle of half-width 0.45 when
        // el.sharp is set and the Gaussian exp(-(u - peak)² / 0.06) otherwise. The brow is a soft
        // filled band followed by random hair strokes.
        val el = MakeupData.BROWS.firstOrNull { it.id == id } ?: return
        EYES.forEachIndexed { bi, e ->
            val top = e.browTop.reversed().map(face.P)
            val bot = e.browBot.reversed().map(face.P)
            var path = top.mapIndexed { i, v -> lerp(v, bot[i], 0.5) }.toMutableList()
            val thick = top.mapIndexed { i, v -> len(sub(v, bot[i])) }.toMutableList()
            val last = norm(sub(path[path.size - 1], path[path.size - 2]))
            // An extra point extends the last segment by (el.tail - 0.6) of its length, and a tail
            // below 0.6 steps back instead. Its thickness is half of the last one.
            path.add(add(path[path.size - 1], mul(last, len(sub(path[path.size - 1], path[path.size - 2])) * (el.tail - 0.6))))
            thick.add(thick[thick.size - 1] * 0.5)
            path = spline(path, 28).toMutableList()
            val widths = spline(thick.map { V(it, 0.0) }, 28).map { it.x }
            // n is the matching eye's up direction, which relies on EYES and face.eyes sharing the
            // same order.
            val n = face.eyes[bi].up
            // baseH is the mean thickness, including the halved tail; both the arch height and the
            // hair length scale with it.
            val baseH = (thick.sum() / thick.size)
            val m = path.mapIndexedTo(mutableListOf()) { i, p ->
                val u = i.toDouble() / (path.size - 1)
                add(p, mul(n, peakUp(el, u) * (el.arch * baseH)))
            }
            val w = m.indices.map { i -> val u = i.toDouble() / (m.size - 1); widths[i] * 0.5 * el.thick * shape(el, u) }
            val ua = m.mapIndexedTo(mutableListOf()) { i, p -> add(p, mul(n, w[i])) }
            val ub = m.mapIndexedTo(mutableListOf()) { i, p -> add(p, mul(n, -w[i])) }
            // The band alpha is a * 0.62 for hair = 0 and a * 0.40 for hair = 1.
            blur(ctx, 0.12 * baseH); ctx.fillStyle(solid(el.color!!, a * (0.62 - el.hair * 0.22)))
            poly(ctx, ua + ub.asReversed()); ctx.fill()
            ctx.blur = 0.0; ctx.lineCap = "round"; ctx.strokeStyle(solid(el.color!!, 1.0))
            val rnd = Rng(face.seed + bi * 31 + 3)
            // The number of hairs runs from 40 at hair = 0 to 90 at hair = 1.
            val hairs = (40.0 + el.hair * 50.0).roundToInt()
            for (k in 0 until hairs) {
                val u = rnd.next(); val i = min(m.size - 2, floor(u * (m.size - 1)).toInt())
                val base = m[i]
                val tangent = norm(sub(m[i + 1], m[i]))
                // Hair roots scatter up to ±0.8 of the local half-width across the brow.
                val outward = (rnd.next() - 0.5) * 1.6
                val base2 = add(base, mul(n, outward * w[i]))
                // Near u = 0, hairs tilt along n with weight 1.05; past u = 0.45 the weight
                // settles at 0.15, so they follow the tangent.
                val dir = norm(add(tangent, mul(n, (1 - smooth(0.1, 0.45, u)) * 0.9 + 0.15)))
                val len = baseH * (0.55 + rnd.next() * 0.5)
                ctx.globalAlpha = (0.25 + el.hair * 0.45) * a * (0.6 + rnd.next() * 0.4)
                ctx.lineWidth = max(0.5, baseH * 0.06)
                ctx.beginPath(); ctx.moveTo(base2.x, base2.y)
                ctx.lineTo(base2.x + dir.x * len, base2.y + dir.y * len); ctx.stroke()
            }
            ctx.globalAlpha = 1.0
        }
        ctx.blur = 0.0
    }

    // ── lip ──
    private fun lipPath(ctx: Ctx2D, face: Face, open: Boolean) {
        // Traces the outer lip ring and, when the mouth is open, adds the inner ring as a second
        // closed subpath in the same path.
        ctx.beginPath(); for ((i, p) in Faces.LIPS_OUT.withIndex()) { val v = face.P(p); if (i > 0) ctx.lineTo(v.x, v.y) else ctx.moveTo(v.x, v.y) }
        ctx.closePath()
        if (open) { for ((i, p) in Faces.LIPS_IN.withIndex()) { val v = face.P(p); if (i > 0) ctx.lineTo(v.x, v.y) else ctx.moveTo(v.x, v.y) }; ctx.closePath() }
    }
    private fun drawLip(mul: Ctx2D, col: Ctx2D, scr: Ctx2D, face: Face, f: Faces.Face, id: String, a: Double) {
        // Presets with mul paint once on mul. Others paint the colour on col and a copy whitened
        // by 15% on mul. Gloss adds a white glow on scr.
        val el = MakeupData.LIPS.firstOrNull { it.id == id } ?: return
        val open = Faces.mouthOpen(f)
        // The mouth width between landmarks 61 and 291 is the size unit for blur and gloss.
        val wdt = len(sub(face.P(291), face.P(61)))
        if (el.mul) fillLip(wdt, face, open, mul, hex(el.color!!), 0.85 * a)
        else { fillLip(wdt, face, open, col, hex(el.color!!), 0.8 * a); fillLip(wdt, face, open, mul, mixHex(el.color!!, "#ffffff", 0.15), 0.7 * a) }
        if (el.gloss > 0) {
            // The gloss centre lies 45% of the way from landmark 14 to 17 and is tilted along the
            // mouth line.
            val c = lerp(face.P(14), face.P(17), 0.45)
            blur(scr, wdt * 0.05)
            glow(scr, c, wdt * 0.18, wdt * 0.06, atan2(face.P(291).y - face.P(61).y, face.P(291).x - face.P(61).x), 0xffffff, el.gloss * a)
            scr.blur = 0.0
        }
    }
    private fun fillLip(w: Double, face: Face, open: Boolean, ctx: Ctx2D, color: Int, a: Double) {
        // fillLip always fills the lip path with fill(true) and clears blur afterwards.
        blur(ctx, w * 0.025); ctx.fillStyle(solid(color, a)); lipPath(ctx, face, open); ctx.fill(true)
        ctx.blur = 0.0
    }

    // ── blush ──
    private fun drawBlush(ctx: Ctx2D, face: Face, id: String, a: Double) {
        val el = MakeupData.BLUSHES.firstOrNull { it.id == id } ?: return
        // Each side of the face uses three landmarks. s is -1 for the first set and +1 for the
        // second, and only the wide shape uses it, to shift its glow along ex.
        val w = face.w; val ang = atan2(face.ex.y, face.ex.x); val base = hex(el.color!!)
        blur(ctx, w * 0.03)
        for ((si, idxs) in arrayOf(intArrayOf(205, 117, 127), intArrayOf(425, 346, 356)).withIndex()) {
            val s = if (si == 1) 1 else -1
            val p0 = face.P(idxs[0]); val p1 = face.P(idxs[1]); val cnt = face.P(idxs[2])
            // Apple and nose share the cheek glow; nose also gets a bridge glow after the loop. An
            // unmatched shape draws nothing.
            if (el.shape == "apple" || el.shape == "nose")
                glow(ctx, lerp(p0, p1, 0.3), w * 0.13, w * 0.1, ang, base, a * 0.6)
            if (el.shape == "lift") {
                val cIn = lerp(lerp(p0, p1, 0.6), cnt, 0.25)
                glow(ctx, cIn, w * 0.17, w * 0.075, atan2(cnt.y - p0.y, cnt.x - p0.x), base, a * 0.6)
            }
            if (el.shape == "wide") {
                val c = add(lerp(p0, p1, 0.45), mul(face.ex, s * w * 0.02))
                glow(ctx, c, w * 0.19, w * 0.14, ang, base, a * 0.5)
            }
        }
        if (el.shape == "nose") glow(ctx, lerp(face.P(195), face.P(5), 0.5), w * 0.2, w * 0.045, ang, base, a * 0.45)
        ctx.blur = 0.0
    }

    // ── contour ──
    private fun drawContour(shade: Ctx2D, light: Ctx2D, face: Face, id: String, a: Double) {
        // All marks are white and carry their strength in alpha, with shading going to shade and
        // lighting to light. Both local helpers skip an alpha of zero or less.
        val el = MakeupData.CONTOURS.firstOrNull { it.id == id } ?: return
        val w = face.w
        fun stroke(ctx: Ctx2D, pts: List<V>, px: Double, ai: Double, b: Double) {
            if (ai <= 0) return
            blur(ctx, b); ctx.lineCap = "round"; ctx.lineJoin = "round"
            ctx.lineWidth = px; ctx.strokeStyle(white(ai))
            ctx.beginPath(); pts.forEachIndexed { i, v -> if (i > 0) ctx.lineTo(v.x, v.y) else ctx.moveTo(v.x, v.y) }
            ctx.stroke()
        }
        fun dot(ctx: Ctx2D, c: V, rx: Double, ry: Double, ai: Double, b: Double) {
            if (ai <= 0) return
            blur(ctx, b); ctx.fillStyle(white(ai))
            ellipse(ctx, c, rx, ry, atan2(face.ex.y, face.ex.x)); ctx.fill()
        }
        listOf(234, 454).forEach { i ->
            val base = add(face.P(i), mul(face.ey, w * 0.06))
            val mouth = face.P(if (i == 234) 61 else 291)
            stroke(shade, listOf(lerp(base, mouth, 0.05), lerp(base, mouth, 0.5)), w * 0.08, a * el.cheek, w * 0.045)
        }
        val jaw = intArrayOf(234, 93, 132, 58, 172, 136, 150, 149, 176, 148, 152, 377, 400, 378, 379, 365, 397, 288, 361, 323, 454)
        // The 21 jaw points are pulled 6% toward landmark 1. Only the first 8 and the last 8 are
        // stroked, so the middle 5 stay unshaded.
        val chinP = jaw.map { lerp(face.P(it), face.P(1), 0.06) }
        stroke(shade, chinP.take(8), w * 0.06, a * el.jaw, w * 0.05)
        stroke(shade, chinP.takeLast(8), w * 0.06, a * el.jaw, w * 0.05)
        val b = face.P(168); val tip = face.P(4)
        // The nose side lines sit 6% of w to each side along ex and widen slightly (1.1x) toward
        // the tip.
        listOf(-1.0, 1.0).forEach { s ->
            val off = mul(face.ex, s * w * 0.06)
            stroke(shade, listOf(add(b, off), add(lerp(b, tip, 0.8), mul(off, 1.1))), w * 0.03, a * el.nose, w * 0.02)
        }
        dot(shade, face.P(54), w * 0.1, w * 0.13, el.temple * a * 0.8, w * 0.05)
        dot(shade, face.P(284), w * 0.1, w * 0.13, el.temple * a * 0.8, w * 0.05)
        stroke(light, listOf(lerp(b, tip, 0.05), lerp(b, tip, 0.85)), w * 0.035, a * el.light, w * 0.02)
        dot(light, face.P(151), w * 0.1, w * 0.07, el.light * a * 0.8, w * 0.05)
        dot(light, lerp(face.P(17), face.P(152), 0.55), w * 0.06, w * 0.04, el.light * a * 0.7, w * 0.03)
        shade.blur = 0.0; light.blur = 0.0
    }

    // ── highlight ──
    private fun drawHighlight(ctx: Ctx2D, face: Face, id: String, a: Double) {
        val el = MakeupData.HIGHLIGHTS.firstOrNull { it.id == id } ?: return
        val w = face.w; val ang = atan2(face.ex.y, face.ex.x)
        // Each mark blurs by 45% of its larger radius, draws at 80% of the given radii and uses
        // alpha a * ai * 0.8. A non-positive ai is skipped.
        fun mark(c: V, rx: Double, ry: Double, ai: Double, rot: Double = ang) {
            if (ai <= 0) return
            blur(ctx, maxOf(rx, ry) * 0.45); ctx.fillStyle(white(a * ai * 0.8))
            ellipse(ctx, c, rx * 0.8, ry * 0.8, rot); ctx.fill()
        }
        mark(lerp(face.P(168), face.P(4), 0.45), w * 0.02, 0.35 * len(sub(face.P(4), face.P(168))), el.bridge)
        // The cheek marks are tilted from the direction between the inner corner and the cheek
        // landmark, offset by -0.6 and +0.6 rad on the two sides.
        mark(face.P(117), w * 0.055, w * 0.022, el.cheek, atan2(face.P(117).y - face.P(133).y, face.P(117).x - face.P(133).x) - 0.6)
        mark(face.P(346), w * 0.055, w * 0.022, el.cheek, atan2(face.P(346).y - face.P(362).y, face.P(346).x - face.P(362).x) + 0.6)
        mark(add(face.P(0), mul(face.ey, -w * 0.018)), w * 0.025, w * 0.01, el.bow)
        mark(lerp(face.P(17), face.P(152), 0.55), w * 0.035, w * 0.022, el.chin)
        listOf(46 to 33, 276 to 263).forEach { (o, i) -> mark(lerp(face.P(o), face.P(i), 0.45), w * 0.03, w * 0.012, el.brow) }
        // The under-eye marks are offset from each inner corner along ey by 1.2% of w.
        listOf(133, 362).forEach { i -> val c = face.P(i); val d = mul(face.ey, w * 0.012); mark(add(c, d), w * 0.012, w * 0.012, el.under) }
        ctx.blur = 0.0
    }

    // ── iris ──
    private fun drawIris(nrm: Ctx2D, scr: Ctx2D, face: Face, f: Faces.Face, id: String, a: Double) {
        val el = MakeupData.IRISES.firstOrNull { it.id == id } ?: return
        // The iris and ring indices go up to 477, so at least 478 landmarks are needed; shorter
        // lists skip the iris completely.
        if (f.p.size < 478 * 2) return
        val iris = hex(el.color!!); val rim = hex(el.rim)
        EYES.forEachIndexed { bi, e ->
            val c = face.P(e.iris)
            // The radius is the mean distance from the ring landmarks to the centre; anything
            // under 1 px skips that eye.
            val rad = e.ring.sumOf { len(sub(face.P(it), c)) } / e.ring.size
            if (rad < 1) return@forEachIndexed
            // Clipping to the open-eye outline keeps the colour inside the visible eye.
            nrm.save(); poly(nrm, face.eyes[bi].open.map(face.P)); nrm.clip()
            // The gradient is transparent out to 36% of the radius, opaque from 46% to 82%,
            // switches to the rim colour at 95% and fades at 1.05 radius.
            nrm.fillStyle(Paint2D.Radial(c.x, c.y, rad * 1.05, listOf(
                Paint2D.Stop(0.0, iris, 0.0), Paint2D.Stop(0.36, iris, 0.0),
                Paint2D.Stop(0.46, iris, al(0.85 * a)), Paint2D.Stop(0.82, iris, al(0.85 * a)),
                Paint2D.Stop(0.95, rim, al(0.9 * a)), Paint2D.Stop(1.0, rim, 0.0))))
            nrm.beginPath(); nrm.arc(c.x, c.y, rad * 1.05); nrm.fill(); nrm.restore()
            scr.save(); poly(scr, face.eyes[bi].open.map(face.P)); scr.clip()
            blur(scr, rad * 0.06)
            // The catchlight is offset by (+0.32, -0.34) radii from the centre and clipped like
            // the colour.
            glow(scr, add(c, V(rad * 0.32, -rad * 0.34)), rad * 0.16, rad * 0.16, 0.0, 0xffffff, a * 0.75)
            scr.restore()
        }
    }

    // ── freckles ──
    private fun drawFreckles(ctx: Ctx2D, face: Face, id: String, a: Double) {
        val el = MakeupData.FRECKLES.firstOrNull { it.id == id } ?: return
        // The freckle layout depends on the face seed and the preset seed.
        val rnd = Rng(face.seed * 13 + el.seed)
        val w = face.w; val n0 = face.P(195)
        blur(ctx, w * 0.0035); val dot = hex(el.color!!)
        repeat(el.count) {
            // About 35% are specks: ox within ±0.08 and oy in [-0.12, 0.04] face widths. The rest
            // go to a random side at 0.1 to 0.1 + 0.22 * spread, and lower ones sit further out
            // through the |ox| term.
            val speck = rnd.next() < 0.35
            val ox = if (speck) (rnd.next() - 0.5) * 0.16
                     else { val s = if (rnd.next() < 0.5) -1 else 1; s * (0.1 + rnd.next() * 0.22 * el.spread) }
            val oy = if (speck) -0.12 + rnd.next() * 0.16
                     else -0.06 + rnd.next() * 0.18 * (0.5 + el.spread * 0.5) + Math.abs(ox) * 0.15
            val r = el.size * w * (0.55 + rnd.next() * 0.8)
            // Each freckle is tinted up to 40% toward a fixed colour, with alpha between 0.25a and
            // 0.6a.
            ctx.fillStyle(solid(mixRgb(dot, "#c08a6a", rnd.next() * 0.4), a * (0.25 + rnd.next() * 0.35)))
            // The position is n0 + ex * ox * w + ey * oy * w, with landmark 195 as the origin.
            ellipse(ctx, freckleAt(n0, face, w, ox, oy), r, r * (0.75 + rnd.next() * 0.25), rnd.next() * PI)
            ctx.fill()
        }
        ctx.blur = 0.0
    }
    private fun freckleAt(n0: V, face: Face, w: Double, ox: Double, oy: Double) =
        add(n0, add(mul(face.ex, ox * w), mul(face.ey, oy * w)))

    /**
     * The same seed always yields the same sequence, so repainting a face reproduces its strokes.
     */
    class Rng(seed: Int) {
        private var s = seed
        fun next(): Double {
            // 32비트 정수 해시 한 스텝
            s += 0x6D2B79F5
            // Int arithmetic wraps at 32 bits, and ushr shifts in zeros.
            val t = ((s ushr 15) xor s) * (s or 1)
            val u = t xor (((t ushr 7) xor t) * (t or 61) + t)
            // The final 32 bits are read as unsigned and divided by 2^32, which gives a value in
            // [0, 1).
            return ((u xor (u ushr 14)).toLong() and 0xFFFFFFFFL) / 4294967296.0
        }
    }

    // ─────────────────────────── 얼굴당 합성 ───────────────────────────
    fun draw(L: Layers, faces: List<Paint>, width: Int, height: Int) {
        // On the shared mul context, brows are drawn first, then shadow, liner, lashes, blush, lip
        // and freckles, so later parts land over earlier ones.
        faces.forEachIndexed { index, paint ->
            if (paint.layers.isEmpty()) return@forEachIndexed
            val face = faceOf(paint.face, width.toDouble(), height.toDouble(), index)
            layerOf(paint, "brow")?.let { drawBrows(L.mul, face, it.id, it.a) }
            layerOf(paint, "shadow")?.let { drawShadow(L.mul, L.scr, face, it.id, it.a) }
            layerOf(paint, "liner")?.let { drawLiner(L.mul, face, it.id, it.a) }
            layerOf(paint, "lashes")?.let { drawLashes(L.mul, face, it.id, it.a) }
            layerOf(paint, "iris")?.let { drawIris(L.nrm, L.scr, face, paint.face, it.id, it.a) }
            layerOf(paint, "contour")?.let { drawContour(L.shade, L.light, face, it.id, it.a) }
            layerOf(paint, "blush")?.let { drawBlush(L.mul, face, it.id, it.a) }
            layerOf(paint, "lip")?.let { drawLip(L.mul, L.col, L.scr, face, paint.face, it.id, it.a) }
            layerOf(paint, "freckles")?.let { drawFreckles(L.mul, face, it.id, it.a) }
            layerOf(paint, "highlight")?.let { drawHighlight(L.hl, face, it.id, it.a) }
        }
    }

    /** 어떤 레이어가 활성인지. */
    fun uses(faces: List<Paint>): BooleanArray {
        // [0]=mul, [1]=col, [2]=scr, [3]=nrm(iris), [4]=shade/light/hl (contour, highlight)
        val u = BooleanArray(5)
        // Lips set col only when the preset exists with mul == false, and set scr only when gloss
        // is positive, so an unknown lip id sets only mul. Iris always sets scr, for its
        // catchlight.
        for (p in faces) for (l in p.layers) when (l.part) {
            "lashes", "brow", "liner", "blush", "freckles" -> u[0] = true
            "lip" -> { u[0] = true; if (MakeupData.LIPS.firstOrNull { it.id == l.id }?.mul == false) u[1] = true
                       if ((MakeupData.LIPS.firstOrNull { it.id == l.id }?.gloss ?: 0.0) > 0) u[2] = true }
            "iris" -> { u[3] = true; u[2] = true }
            "shadow" -> { u[0] = true
                          if ((MakeupData.SHADOWS.firstOrNull { it.id == l.id }?.shimmer ?: 0.0) > 0) u[2] = true }
            "contour" -> u[4] = true
            "highlight" -> u[4] = true
        }
        return u
    }
}
