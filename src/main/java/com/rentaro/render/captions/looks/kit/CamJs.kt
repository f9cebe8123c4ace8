package com.rentaro.render.captions.looks.kit

import com.rentaro.render.captions.looks.contract.CameraInput
import com.rentaro.render.captions.looks.contract.CameraLens
import com.rentaro.render.captions.looks.contract.CameraMove2d
import com.rentaro.render.captions.looks.contract.CameraSolve
import com.rentaro.render.captions.looks.contract.EyeAtTime
import com.rentaro.render.captions.looks.contract.MarkedAreaSample
import com.rentaro.render.captions.looks.contract.NBox
import com.rentaro.render.captions.looks.contract.SolvedSurface
import java.math.BigDecimal
import java.math.RoundingMode
import kotlin.Function
import kotlin.math.abs
import kotlin.math.sqrt

/**
 * JS-number primitives the resolver kit relies on:
 *  * [hypot] — max-abs scaling (so a huge coordinate cannot overflow where
 *    the naive sum does), compensated summation, then the sqrt.
 *  * [truthy] — JS `Boolean(Number(..))`: NaN is falsy.
 *  * [isNum] — any [Number] value.
 *  * [fin] — a [Number] whose magnitude is at most [Double.MAX_VALUE].
 *  * [toFixed20] — exponent text at magnitude ≥ 1e21, otherwise the exact
 *    double rounded half-up to 20 fraction digits.
 */
object CamJs {
    /** `Math.hypot(...args)`: infinity wins over NaN, all-zero gives 0. */
    fun hypot(vararg xs: Double): Double {
        var maxAbs = 0.0
        var nan = false
        val a = DoubleArray(xs.size)
        for (i in xs.indices) {
            val v = abs(xs[i])
            a[i] = v
            if (v.isNaN()) nan = true
            else if (v > maxAbs) maxAbs = v
        }
        // Infinity is checked before NaN because an infinite argument wins even when another
        // argument is NaN; NaN never enters maxAbs, so an infinite value always reaches it.
        if (maxAbs == Double.POSITIVE_INFINITY) return Double.POSITIVE_INFINITY
        if (nan) return Double.NaN
        // This also covers empty input and all-zero input, and keeps the 0/0 NaN out of the
        // division below.
        if (maxAbs == 0.0) return 0.0
        var sum = 0.0
        var comp = 0.0
        for (v in a) {
            // Dividing by maxAbs keeps every ratio in [0, 1], so no square can overflow. For
            // hypot(3e200, 4e200) the sum is 0.5625 + 1 = 1.5625, and sqrt gives 1.25 × 4e200 =
            // 5e200, where 9e400 would overflow.
            val term = (v / maxAbs) * (v / maxAbs) - comp
            val t = sum + term
            // Kahan step: comp holds the low-order part lost when term was added to sum, and it is
            // taken off the next term.
            comp = (t - sum) - term
            sum = t
        }
        return sqrt(sum) * maxAbs
    }

    /** JS `Boolean(Number(n))`. */
    fun truthy(n: Double): Boolean = n != 0.0 && !n.isNaN()

    /** True for any [Number] value. */
    fun isNum(v: Any?): Boolean = v is Number

    /** A [Number] that is neither NaN nor infinite. */
    fun fin(v: Any?): Boolean = v is Number && abs(v.toDouble()) <= Double.MAX_VALUE

    /**
     * JS `Number(v)`: numbers pass through (NaN included); every other value
     * — strings included — is NaN so the `fin`/`> 0` guards downstream reject
     * it like JS rejects a non-number.
     */
    fun num(v: Any?): Double = if (v is Number) v.toDouble() else Double.NaN

    /** `fin(v) ? Number(v) : d` — NaN, infinities and non-numbers take the fallback. */
    fun numOr(v: Any?, d: Double): Double = if (fin(v)) (v as Number).toDouble() else d

    /** JS `obj = typeof x === 'object' && x !== null` (plain-object shapes). */
    fun obj(v: Any?): Boolean =
        v != null && v !is String && v !is Number && v !is Boolean &&
            v !is Char && v !is Function<*>

    /** JS `Array.isArray`. */
    fun isArray(v: Any?): Boolean = v is List<*> || v is Array<*>

    /**
     * The list view of an array-shaped value: a [List] as is, an object
     * [Array] wrapped without copying, null for anything else. Elements are
     * not converted.
     */
    fun list(v: Any?): List<Any?>? = when (v) {
        is List<*> -> v
        is Array<*> -> v.asList()
        else -> null
    }

    /**
     * Like [list], but also reads primitive double, float and int arrays as
     * lists for index access.
     */
    fun arrayLike(v: Any?): List<Any?>? = when (v) {
        is List<*> -> v
        is Array<*> -> v.asList()
        is DoubleArray -> v.asList()
        is FloatArray -> v.asList()
        is IntArray -> v.asList()
        else -> null
    }

    /**
     * `(o)[k]` on named properties — maps are read by key and the typed
     * contract classes expose their fields by name; an unknown key or type
     * returns null like a plain object's missing property.
     */
    fun get(o: Any?, k: String): Any? = when (o) {
        is Map<*, *> -> o[k]
        is CameraInput -> when (k) {
            "start" -> o.start
            "use" -> o.use
            "fps" -> o.fps
            "area" -> o.area
            "rows" -> o.rows
            "solve" -> o.solve
            "moves" -> o.moves
            else -> null
        }
        is CameraSolve -> when (k) {
            "surfaces" -> o.surfaces
            "points" -> o.points
            "lens" -> o.lens
            "poses" -> o.poses
            "picture" -> o.picture
            else -> null
        }
        is CameraLens -> when (k) {
            "cx" -> o.cx
            "cy" -> o.cy
            "fx" -> o.fx
            "fy" -> o.fy
            else -> null
        }
        is EyeAtTime -> when (k) {
            "centre" -> o.centre
            "t" -> o.t
            "rot" -> o.rot
            else -> null
        }
        is SolvedSurface -> when (k) {
            "id" -> o.id
            "kind" -> o.kind
            "corners" -> o.corners
            else -> null
        }
        is CameraMove2d -> when (k) {
            "t" -> o.t
            "dx" -> o.dx
            "dy" -> o.dy
            "scale" -> o.scale
            "rotate" -> o.rotate
            else -> null
        }
        is MarkedAreaSample -> when (k) {
            "t" -> o.t
            "corners" -> o.corners
            else -> null
        }
        is NBox -> when (k) {
            "x" -> o.x
            "y" -> o.y
            "w" -> o.w
            "h" -> o.h
            else -> null
        }
        is SceneTrack -> when (k) {
            "moves" -> o.moves
            else -> null
        }
        is SceneMove -> when (k) {
            "t" -> o.t
            "dx" -> o.dx
            "dy" -> o.dy
            "scale" -> o.scale
            "rotate" -> o.rotate
            else -> null
        }
        else -> null
    }

    /**
     * JS `Number.prototype.toFixed(20)`: at magnitude ≥ 1e21 the shortest
     * round-trip digits in exponent form; below it the exact binary value of
     * the double rounded half-up to 20 fraction digits.
     */
    fun toFixed20(v: Double): String {
        // At 1e21 and above the result switches to exponent form instead of fixed digits.
        if (abs(v) >= 1e21) return jsExpText(v)
        // BigDecimal(Double) keeps the exact binary value rather than the shortest text, so 0.1
        // gives "0.10000000000000000555".
        return BigDecimal(v).setScale(20, RoundingMode.HALF_UP).toPlainString()
    }

    /** JS Number.prototype.toExponential() with no fraction-digit argument. */
    private fun jsExpText(v: Double): String {
        // Shortest-digit decimal: BigDecimal(unscaled, scale) = unscaled*10^-scale.
        val bd = BigDecimal(java.lang.Double.toString(abs(v))).stripTrailingZeros()
        val d = bd.unscaledValue().toString()
        // Exponent from precision and scale: for 1.5e21 the parse gives unscaled 15, scale −20 and
        // precision 2, so e = 2 + 20 − 1 = 21, giving "1.5e+21".
        val e = bd.precision() - bd.scale() - 1
        // A single significant digit has no decimal point, so 1e21 prints as "1e+21".
        val mant = if (d.length == 1) d else d[0].toString() + "." + d.substring(1)
        // The sign comes from v because bd was built from abs(v). "e+" is fixed since |v| ≥ 1e21
        // means e is at least 21.
        return (if (v < 0) "-" else "") + mant + "e+" + e
    }
}
