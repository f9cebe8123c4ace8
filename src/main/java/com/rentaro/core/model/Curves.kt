package com.rentaro.core.model

import kotlin.math.abs
import kotlin.math.pow

/**
 * Eased motion between two keyframes.
 *
 * A curve is stored as an id: one of the named presets in [NAMES], a custom
 * cubic bezier written as `"x1,y1,x2,y2"`, or one of the older aliases
 * (`in`, `out`, `inOut`, `easeIn`, `easeOut`, `easeInOut`, `easing`) that
 * `ease()` still evaluates.
 */
object Curves {

    /** Curve ids with their user-facing labels. */
    val NAMES = listOf(
        "linear"    to "Linear",
        "sineIn"    to "Ease in",
        "quadIn"    to "Ease in more",
        "cubicIn"   to "Ease in strong",
        "sineOut"   to "Ease out",
        "quadOut"   to "Ease out more",
        "cubicOut"  to "Ease out strong",
        "sineInOut" to "Easing",
        "quadInOut" to "Easing more",
        "cubicInOut" to "Easing strong",
        "circInOut" to "Round",
        "backIn"    to "Pull back",
        "backOut"   to "Overshoot",
        "expoIn"    to "Snap in",
        "expoOut"   to "Snap out",
        "elasticOut" to "Spring",
        "bounceOut" to "Bounce",
        "hold"      to "Hold",
    )
    private val NAME_OF = NAMES.toMap()

    /** A curve the panel offers. `id == null` means Linear. */
    data class Preset(val id: String?, val name: String)
    val QUICK = listOf(
        Preset(null, "Linear"),
        named("sineIn"), named("sineOut"), named("sineInOut"),
    )
    val GALLERY: List<Pair<String, List<Preset>>> = listOf(
        "Basic" to QUICK,
        "Stronger" to listOf("quadIn", "cubicIn", "expoIn", "quadOut", "cubicOut",
            "expoOut", "quadInOut", "cubicInOut", "circInOut").map(::named),
        "Bounce" to listOf("backIn", "backOut", "elasticOut", "bounceOut").map(::named),
        "Step" to listOf(named("hold")),
    )

    /** Bezier handles (x1, y1, x2, y2) for the presets that have a bezier form. */
    val BEZIER: Map<String, DoubleArray> = mapOf(
        "sineIn" to doubleArrayOf(0.12, 0.0, 0.39, 0.0),
        "sineOut" to doubleArrayOf(0.61, 1.0, 0.88, 1.0),
        "sineInOut" to doubleArrayOf(0.37, 0.0, 0.63, 1.0),
        "quadIn" to doubleArrayOf(0.3333333333333333, 0.0, 0.6666666666666666, 0.3333333333333333),
        "quadOut" to doubleArrayOf(0.3333333333333333, 0.6666666666666666, 0.6666666666666666, 1.0),
        "quadInOut" to doubleArrayOf(0.45, 0.0, 0.55, 1.0),
        "cubicIn" to doubleArrayOf(0.3333333333333333, 0.0, 0.6666666666666666, 0.0),
        "cubicOut" to doubleArrayOf(0.3333333333333333, 1.0, 0.6666666666666666, 1.0),
        "cubicInOut" to doubleArrayOf(0.65, 0.0, 0.35, 1.0),
        "circInOut" to doubleArrayOf(0.85, 0.0, 0.15, 1.0),
        "expoIn" to doubleArrayOf(0.7, 0.0, 0.84, 0.0),
        "expoOut" to doubleArrayOf(0.16, 1.0, 0.3, 1.0),
        "backIn" to doubleArrayOf(0.36, 0.0, 0.66, -0.56),
        "backOut" to doubleArrayOf(0.34, 1.56, 0.64, 1.0),
    )

    private fun named(id: String) = Preset(id, NAME_OF[id] ?: id)

    /**
     * Parse a custom curve id `"x1,y1,x2,y2"`, or null when it is absent or
     * malformed. Parts that are not numbers are skipped.
     */
    fun custom(e: String?): DoubleArray? {
        // A custom id always contains a comma, so any id without one is treated as a preset name
        // and never parsed.
        if (e == null || !e.contains(',')) return null
        // Parts that are not numbers are dropped before the count, so "0.1,x,0.2,0.3,0.4" still
        // yields four values.
        val parts = e.split(',').mapNotNull { it.trim().toDoubleOrNull() }
        if (parts.size != 4) return null
        if (parts.any { !it.isFinite() }) return null
        return parts.toDoubleArray()
    }

    fun isCustom(e: String?) = custom(e) != null

    /**
     * Handles are clamped and rounded before writing, e.g. (0.12345, 1.5, 0.9, 5.0) becomes
     * "0.123,1.5,0.9,3".
     */
    fun encode(b: DoubleArray): String = sanitizeBezier(b).joinToString(
        separator = ",",
    ) { fmt(it) }

    private fun round(v: Double): Double = (v * 1000).let { kotlin.math.round(it) / 1000 }

    private fun roundAll(v: DoubleArray): DoubleArray = DoubleArray(v.size) { round(v[it]) }

    /** Three decimals; whole numbers are written without a fraction (`0.5`, `0.222`, `1`). */
    private fun fmt(v: Double): String {
        val r = round(v)
        return if (r == kotlin.math.round(r)) r.toLong().toString() else r.toString()
    }

    /**
     * The same ranges that fits() checks for split halves.
     */
    private fun sanitizeBezier(b: DoubleArray) = doubleArrayOf(
        b[0].coerceIn(0.0, 1.0),
        b[1].coerceIn(-2.0, 3.0),
        b[2].coerceIn(0.0, 1.0),
        b[3].coerceIn(-2.0, 3.0),
    ).let(::roundAll)

    /**
     * Coerce an id to one this tool can render. The old aliases `inOut`, `in`
     * and `out` map to their quadratic curves, `easeIn`, `easeOut`, `easeInOut`
     * and `easing` to their cubic ones, custom curves are re-encoded
     * within the handle range, and unknown ids become null (linear).
     */
    fun sanitize(e: String?): String? = when (e) {
        // Linear is always stored as null, so it has a single representation.
        null, "linear" -> null
        "inOut" -> "quadInOut"
        "out" -> "quadOut"
        "in" -> "quadIn"
        "easeIn" -> "cubicIn"
        "easeOut" -> "cubicOut"
        "easeInOut", "easing" -> "cubicInOut"
        else -> when {
            // Re-encoding clamps the handles and rounds them to three decimals.
            custom(e) != null -> encode(custom(e)!!)
            NAME_OF.containsKey(e) -> e
            else -> null
        }
    }

    /**
     * Solve the cubic's parameter at which its x equals the given x: Newton
     * steps first, then bisection if they do not converge.
     */
    fun paramAtX(b: DoubleArray, x: Double): Double {
        val cx = 3.0 * b[0]
        val cy = 3.0 * (b[2] - b[0]) - cx
        val ax = 1.0 - cx - cy
        // The input x is the first guess for the parameter.
        var t = x
        for (step in 0 until 8) {
            val d = (3.0 * ax * t + 2.0 * cy) * t + cx
            val err = sampleCurve(ax, cy, cx, t) - x
            if (kotlin.math.abs(err) < 1e-5) return t
            // A flat slope would make the Newton step divide by almost zero.
            if (kotlin.math.abs(d) < 1e-6) break
            t -= err / d
        }
        // Newton wandered: bisect instead.
        var lo = 0.0; var hi = 1.0; t = x
        for (step in 0 until 30) {
            val v = sampleCurve(ax, cy, cx, t)
            if (kotlin.math.abs(v - x) < 1e-5) break
            if (v < x) lo = t else hi = t
            t = (lo + hi) / 2
        }
        return t
    }

    /**
     * Evaluates y at the parameter whose x equals the input, using the y handles in place of the x
     * handles.
     */
    fun bezierAt(b: DoubleArray, x: Double): Double {
        val cx = 3.0 * b[1]
        val cy = 3.0 * (b[3] - b[1]) - cx
        val ax = 1.0 - cx - cy
        return (((ax * paramAtX(b, x) + cy) * paramAtX(b, x)) + cx) * paramAtX(b, x)
    }

    /** Apply a curve to t in 0..1, and return its value. */
    fun ease(e: String?, x: Double): Double {
        val t = x.coerceIn(0.0, 1.0)
        // Custom ids are tried first, so a comma id never reaches the named cases.
        custom(e)?.let { return bezierAt(it, t) }
        return when (e) {
            null, "linear" -> t
            "sineIn" -> 1 - kotlin.math.cos(t * Math.PI / 2)
            "in", "quadIn" -> t * t
            "cubicIn", "easeIn" -> t * t * t
            "sineOut" -> kotlin.math.sin(t * Math.PI / 2)
            "out", "quadOut" -> 1 - (1 - t).let { it * it }
            "cubicOut", "easeOut" -> 1 - (1 - t).pow(3)
            "sineInOut" -> -(kotlin.math.cos(t * Math.PI) - 1) / 2
            "inOut", "quadInOut" -> easeInOutQuad(t)
            "cubicInOut", "easing", "easeInOut" -> easeInOutCubic(t)
            "circInOut" -> if (t < 0.5) (1 - kotlin.math.sqrt(1 - (2 * t).pow(2))) / 2
                           else (kotlin.math.sqrt(1 - (-2 * t + 2).pow(2)) + 1) / 2
            "expoIn" -> if (t == 0.0) 0.0 else 2.0.pow(10 * t - 10)
            "expoOut" -> if (t == 1.0) 1.0 else 1 - 2.0.pow(-10 * t)
            "elasticOut" -> if (t == 0.0 || t == 1.0) t else {
                val c4 = (2 * Math.PI) / 3
                2.0.pow(-10 * t) * kotlin.math.sin((t * 10 - 0.75) * c4) + 1
            }
            "bounceOut" -> bounceOut(t)
            "backIn" -> 2.70158 * t * t * t - 1.70158 * t * t
            "backOut" -> 1 + 2.70158 * (t - 1).pow(3) + (t - 1).pow(2) * 1.70158
            "hold" -> if (t < 1.0) 0.0 else 1.0
            else -> t
        }
    }

    private fun easeInOutQuad(t: Double) =
        if (t < 0.5) 2 * t * t else 1 - (-2 * t + 2).pow(2) / 2
    private fun easeInOutCubic(t: Double) =
        if (t < 0.5) 4 * t * t * t else 1 - (-2 * t + 2).pow(3) / 2

    // ---- Splitting a span in two at u ----------------------------------------
    //
    // Each half is the original arc re-fitted with de Casteljau's construction,
    // then rescaled so its own end points are (0,0) and (1,1).

    private fun lerp(t: Double, a: DoubleArray, b: DoubleArray) =
        doubleArrayOf(a[0] + (b[0] - a[0]) * t, a[1] + (b[1] - a[1]) * t)

    /** Whether a split half is finite and inside the editor's handle range. */
    private fun fits(ds: DoubleArray) = ds.all { it.isFinite() } &&
        ds[0] in 0.0..1.0 && ds[2] in 0.0..1.0 &&
        ds[1] in -2.0..3.0 && ds[3] in -2.0..3.0

    /**
     * Split the cubic bezier at the parameter whose x is u, keeping both
     * pieces inside the editor's own handle range. When that is not possible,
     * both halves are the original curve.
     */
    fun split(b: DoubleArray, u: Double): Pair<DoubleArray, DoubleArray> {
        // Cuts closer than 0.02 to either end are refused.
        if (!(u > 0.02 && u < 0.98)) return b to b
        val t = paramAtX(b, u)
        val p0 = doubleArrayOf(0.0, 0.0); val p1 = doubleArrayOf(b[0], b[1])
        val p2 = doubleArrayOf(b[2], b[3]); val p3 = doubleArrayOf(1.0, 1.0)
        val a = lerp(t, p0, p1); val b1 = lerp(t, p1, p2); val c = lerp(t, p2, p3)
        val d = lerp(t, a, b1); val e = lerp(t, b1, c)
        val mid = lerp(t, d, e)
        // The rescaling below divides by mid and by 1 - mid on both axes, so a midpoint at or near
        // either end point is refused.
        if (!(mid[0] > 0.001 && mid[0] < 0.999 && kotlin.math.abs(mid[1]) > 0.001 &&
            kotlin.math.abs(1 - mid[1]) > 0.001)) return b to b
        // The first half runs from (0,0) to mid and keeps a and d as its handles.
        val first = roundAll(doubleArrayOf(
            a[0] / mid[0], a[1] / mid[1], d[0] / mid[0], d[1] / mid[1]))
        // The second half runs from mid to (1,1) and keeps e and c as its handles.
        val second = roundAll(doubleArrayOf(
            (e[0] - mid[0]) / (1 - mid[0]), (e[1] - mid[1]) / (1 - mid[1]),
            (c[0] - mid[0]) / (1 - mid[0]), (c[1] - mid[1]) / (1 - mid[1])))
        // The split is rejected when either half would leave the range that encode() accepts.
        if (!fits(first) || !fits(second)) return b to b
        return first to second
    }

    /** Split a stored curve id at u; ids without a bezier form are kept on both sides. */
    fun splitEase(e: String?, u: Double): Pair<String?, String?> {
        val b = custom(e) ?: (e?.let(BEZIER::get)) ?: return e to e
        val (l, r) = split(b, u)
        // When split() declines, it returns the input array itself, so identity tells a refused
        // split from a real one.
        if (l === b) return e to e
        return encode(l) to encode(r)
    }

    /** The label the curve panel shows for an id. */
    fun name(e: String?): String = when {
        e == null || e == "linear" -> "Linear"
        isCustom(e) -> "Custom"
        else -> NAME_OF[sanitize(e) ?: e] ?: e
    }

    /**
     * Whether the curve editor can hold this curve as a bezier: linear, a
     * custom curve, or a preset listed in [BEZIER].
     */
    fun shapeable(e: String?): Boolean =
        e == null || e == "linear" || isCustom(e) || BEZIER.containsKey(e)

    /**
     * The bezier handles for a curve id: a custom curve's own, a copy of a
     * preset's, or a straight line for linear. Ids without a bezier form fall
     * back to `sineInOut`.
     */
    fun easeBezier(e: String?): DoubleArray {
        custom(e)?.let { return it }
        if (e == null || e == "linear") {
            // Handles on the diagonal at one third and two thirds give the straight line y = x.
            return doubleArrayOf(0.3333333333333333, 0.3333333333333333, 0.6666666666666666, 0.6666666666666666)
        }
        // Copying means callers can edit the handles without changing the shared BEZIER table.
        return (BEZIER[e] ?: BEZIER.getValue("sineInOut")).copyOf()
    }

    /**
     * The curve's slope at x (0..1). Custom curves use the bezier's
     * derivative, capped at ±50; other curves use a finite difference.
     */
    fun speed(e: String?, x: Double): Double {
        val t = x.coerceIn(0.0, 1.0)
        if (e == null || e == "linear") return 1.0
        if (e == "hold") return 0.0
        val b = custom(e)
        if (b != null) {
            val p = paramAtX(b, t)
            val dx = bezierSlope(p, b[0], b[2])
            val dy = bezierSlope(p, b[1], b[3])
            // A vertical tangent reports ±50 in the direction of dy, matching the cap below.
            if (kotlin.math.abs(dx) < 1e-6) {
                return if (dy == 0.0) 0.0 else kotlin.math.sign(dy) * 50.0
            }
            return (dy / dx).coerceIn(-50.0, 50.0)
        }
        // Near the ends the window is one-sided, e.g. at t = 0 the result is (ease(0.001) -
        // ease(0)) / 0.001.
        val lo = kotlin.math.max(0.0, t - 0.001)
        val hi = kotlin.math.min(1.0, t + 0.001)
        return (ease(e, hi) - ease(e, lo)) / (hi - lo)
    }

    // ---- Two-handle speed model -----------------------------------------------
    //
    // Each handle has an influence (its x extent) and a speed (its slope):
    //   x1 = outInfluence, y1 = x1*outSpeed,
    //   x2 = 1-inInfluence, y2 = 1 - inInfluence*inSpeed.

    data class SpeedHandles(
        val outSpeed: Double,
        val outInfluence: Double,
        val inSpeed: Double,
        val inInfluence: Double,
    )

    /**
     * For (0.25, 0.5, 0.75, 1.0): outSpeed 2, outInfluence 0.25, inSpeed 0, inInfluence 0.25.
     */
    fun speedHandles(b: DoubleArray): SpeedHandles {
        val id = encode(b)
        val h1 = b[0]
        /**
         * With a handle on the end point the ratio is undefined, so the slope of the encoded curve
         * is used instead.
         */
        val outSpeed = if (h1 > 1e-4) b[1] / h1 else speed(id, 0.0)
        val h2 = 1 - b[2]
        val inSpeed = if (h2 > 1e-4) (1 - b[3]) / h2 else speed(id, 1.0)
        return SpeedHandles(outSpeed, h1, inSpeed, h2)
    }

    fun bezierFromSpeed(h: SpeedHandles): DoubleArray {
        // The floor of 0.01 keeps each handle off its end point, so speedHandles() can read the
        // speed back from the ratio.
        val x1 = h.outInfluence.coerceIn(0.01, 1.0)
        val x2 = h.inInfluence.coerceIn(0.01, 1.0)
        // outSpeed 2 with influence 0.25 gives y1 = 0.5, the reverse of speedHandles().
        val y1 = (x1 * h.outSpeed).coerceIn(-2.0, 3.0)
        val y2 = (1 - x2 * h.inSpeed).coerceIn(-2.0, 3.0)
        return doubleArrayOf(round(x1), round(y1), round(1 - x2), round(y2))
    }

    /**
     * Named ids compare exactly, with null equal to "linear". Custom curves match when every
     * handle is within 0.005. A custom id never equals a preset id.
     */
    fun same(a: String?, b: String?): Boolean {
        val ca = custom(a); val cb = custom(b)
        if (ca == null && cb == null) return (a ?: "linear") == (b ?: "linear")
        if (ca == null || cb == null) return false
        return ca.indices.all { abs(ca[it] - cb[it]) < 0.005 }
    }

    private fun bounceOut(x0: Double): Double {
        val n = 7.5625; val d = 2.75
        var t = x0
        return when {
            t < 1 / d -> n * t * t
            // Each arc is a parabola shifted to its own bounce; at t = 1 the last arc gives
            // 0.015625 + 0.984375 = 1.
            t < 2 / d -> { t -= 1.5 / d; n * t * t + 0.75 }
            t < 2.5 / d -> { t -= 2.25 / d; n * t * t + 0.9375 }
            else -> { t -= 2.625 / d; n * t * t + 0.984375 }
        }
    }

    /**
     * This takes power-basis coefficients rather than handles, as set up in paramAtX().
     */
    private fun sampleCurve(a1: Double, cy: Double, cx: Double, t: Double) =
        ((a1 * t + cy) * t + cx) * t

    /** Derivative of one bezier coordinate at t, with end points 0 and 1 and handles p1, p2. */
    private fun bezierSlope(t: Double, p1: Double, p2: Double): Double {
        val s = 1.0 - t
        return 3.0 * s * s * p1 + 6.0 * s * t * (p2 - p1) + 3.0 * t * t * (1.0 - p2)
    }
}
