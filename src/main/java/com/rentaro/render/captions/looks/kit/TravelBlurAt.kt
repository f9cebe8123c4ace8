package com.rentaro.render.captions.looks.kit

import com.rentaro.render.captions.looks.dom.css
import com.rentaro.render.captions.looks.dom.jsNumber
import com.rentaro.render.captions.looks.dom.toFixed
import kotlin.math.PI
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * TravelBlur sampler.
 *
 * Velocity comes from a finite difference of the pose half a frame before and
 * after the sample time. Its second moments over the box form a quadratic
 * form whose largest eigenvalue gives the blur magnitude (`length`) and whose
 * eigendirection gives the blur `angle`. The form is then rotated into the
 * mark's current frame and emitted as an anisotropic Gaussian `sigma`.
 */
private const val MIN_SIGMA = 0.25
private const val SIGMA_STEP = 0.25

/** quantise a sigma so it changes coarsely (bounds the distinct-frame count). */
private fun quantise(raw: Double): Double {
    if (raw < MIN_SIGMA) return 0.0
    // 0.37 is 1.48 steps, rounded to 1, giving 0.25.
    return jsRound(raw / SIGMA_STEP) * SIGMA_STEP
}

/** Strength cap: blur magnitude (length) is capped at this many pixels.
 * Overridable per call via [TravelBlurOpts.maxPx]; `amount` scales it linearly. */
const val TRAVEL_BLUR_MAX_PX = 220.0

/** Default multiplier applied to the sampled velocity to get the blur
 * magnitude. Overridable per call via [TravelBlurOpts.strength]; `amount`
 * scales it linearly. */
const val TRAVEL_BLUR_STRENGTH = 0.2

private val NONE = TravelBlur(style = emptyMap(), defs = null, id = null, length = 0.0, angle = 0.0, sigma = XY(0.0, 0.0))

val BLUR_AWAY_STACK = BlurAwayFit(0.039, 0.19)
val BLUR_AWAY_HANDOVER = BlurAwayFit(0.028, 0.105)

/** Non-null and finite. */
private fun fin(v: Double?): Boolean = v != null && !v.isNaN() && !v.isInfinite()

/** Amount scalar: 1.0 when absent or non-finite, else max(0, amount). Reused by blurAwayAt. */
private fun amountOf(v: Double?): Double = if (v != null && fin(v)) max(0.0, v) else 1.0

private fun gaussianFilter(sx: Double, sy: Double, w: Double, h: Double): TbGauss {
    /**
     * Margins feed only the id: 3σ over box size plus 0.5, e.g. σ 3 on width 60 gives 0.65; 2
     * without a size.
     */
    val marginX = if (w > 0.0) 3.0 * sx / w + 0.5 else 2.0
    val marginY = if (h > 0.0) 3.0 * sy / h + 0.5 else 2.0
    val id = "ckit-tb-" + jsNumber(sx) + "-" + jsNumber(sy) +
        "-" + toFixed(marginX, 2) + "-" + toFixed(marginY, 2)
    return TbGauss(
        style = css("filter" to "gauss(${jsNumber(sx)}px ${jsNumber(sy)}px)"),
        id = id.replace('.', '_'),
    )
}

private data class TbPose(val x: Double, val y: Double, val s: Double, val r: Double)

private fun readPose(p: TravelPose?): TbPose? {
    if (p == null || !fin(p.x) || !fin(p.y)) return null
    val s = p.scale ?: 1.0
    val turnDeg = p.turn ?: 0.0
    val r = turnDeg * PI / 180.0
    /**
     * Non-positive scale is rejected since sigma later divides by its square.
     */
    if (!fin(s) || !fin(turnDeg) || s <= 0) return null
    return TbPose(p.x, p.y, s, r)
}

/**
 * `poseAt` — the pose at a sample time (pass a lambda over the same motion
 * that drives the travel transform).
 */
fun travelBlurAt(
    poseAt: (Double) -> TravelPose?,
    t: Double,
    opts: TravelBlurOpts,
): TravelBlur {
    try {
        // `amount` scales blur magnitude linearly; 0 → no-op (matches lite/NONE); absent/NaN/∞ → 1.0.
        val amount = amountOf(opts.amount)
        if (opts.lite == true || amount == 0.0 || !fin(t) || !fin(opts.fps) || opts.fps <= 0) return NONE
        val w = if (fin(opts.size.w) && opts.size.w > 0) opts.size.w else 0.0
        val h = if (fin(opts.size.h) && opts.size.h > 0) opts.size.h else 0.0
        // two-sided difference, half a frame each side.
        val dt = 1.0 / opts.fps / 2.0
        val pm = readPose(poseAt(t - dt))
        val pp = readPose(poseAt(t + dt))
        val p = readPose(poseAt(t))
        if (pm == null || pp == null || p == null) return NONE

        // Strength scales the magnitude only; the direction is untouched.
        val strength = opts.strength
        // Negative or non-finite strength falls back to the default rather than clamping to zero.
        val baseStrength = (if (strength != null && fin(strength) && strength >= 0) strength else TRAVEL_BLUR_STRENGTH) * amount

        // change of the scaled rotation matrix and of the translation across the sample window.
        val a = pp.s * cos(pp.r) - pm.s * cos(pm.r)
        val b = -(pp.s * sin(pp.r) - pm.s * sin(pm.r))
        val c = pp.s * sin(pp.r) - pm.s * sin(pm.r)
        val d = pp.s * cos(pp.r) - pm.s * cos(pm.r)
        val ex = pp.x - pm.x
        val ey = pp.y - pm.y
        val ox = opts.origin?.takeIf { fin(it.x) }?.x ?: (w / 2.0)
        val oy = opts.origin?.takeIf { fin(it.y) }?.y ?: (h / 2.0)
        // displacement of the box centre relative to the origin.
        val dx = w / 2.0 - ox
        val dy = h / 2.0 - oy
        // Velocity of the box centre: translation plus the matrix change applied to its offset
        // from the origin.
        val vx = ex + a * dx + b * dy
        val vy = ey + dx * c + dy * d
        // Variance of a uniform spread over width and height, so box points add rotation and scale
        // motion.
        val wv = w * w / 12.0
        val hv = h * h / 12.0
        // Strength enters squared; the /12 here is undone by the ×12 below. Translation only, vx
        // 100, strength 0.2: qxx 33.3, length √400 = 20.
        val s2 = baseStrength * baseStrength / 12.0
        var qxx = s2 * (vx * vx + a * a * wv + b * b * hv)
        var qyy = s2 * (vy * vy + c * c * wv + d * d * hv)
        var qxy = s2 * (vx * vy + a * c * wv + b * d * hv)
        val tr = qxx + qyy
        // Largest eigenvalue of the symmetric 2x2 form; max(0) absorbs a slightly negative
        // discriminant from rounding.
        val lmax = tr / 2.0 + sqrt(max(0.0, tr * tr / 4.0 - (qxx * qyy - qxy * qxy)))
        var length = sqrt(12.0 * max(0.0, lmax))
        // strength cap: clamp `length` to the magnitude cap and scale the form down
        // proportionally (this leaves the eigendirection, hence the blur angle, unchanged).
        val cap = opts.maxPx.let { if (it != null && fin(it) && it > 0) it else TRAVEL_BLUR_MAX_PX } * amount
        if (length > cap) {
            // Scaling the form by (cap/length)² scales length by cap/length: 440 against a 220 cap
            // gives 0.25.
            val cs = (cap / length).pow(2.0)
            qxx *= cs
            qyy *= cs
            qxy *= cs
            length = cap
        }
        // Principal axis of the form by the half-angle formula, in degrees within [-90, 90].
        val angle = atan2(2.0 * qxy, qxx - qyy) / 2.0 * (180.0 / PI)

        val cr = cos(p.r)
        val sr = sin(p.r)
        // Rotate the form into the pose's current turn and divide by s², so sigma is in the mark's
        // unscaled units.
        val qxxAt = (cr * cr * qxx + 2.0 * cr * sr * qxy + sr * sr * qyy) / (p.s * p.s)
        val qyyAt = (sr * sr * qxx - 2.0 * cr * sr * qxy + cr * cr * qyy) / (p.s * p.s)
        // Anisotropic std in filter-primitive units (one CSS `gauss(σx σy)`), quantised.
        val sx = quantise(sqrt(max(0.0, qxxAt)))
        val sy = quantise(sqrt(max(0.0, qyyAt)))
        // The angle survives even when both sigmas quantise to zero.
        if (sx == 0.0 && sy == 0.0) return NONE.copy(length = 0.0, angle = angle)
        val g = gaussianFilter(sx, sy, w, h)
        return TravelBlur(style = g.style, defs = null, id = g.id, length = length, angle = angle, sigma = XY(sx, sy))
    } catch (e: Exception) {
        // fail soft: any error yields no blur.
        return NONE
    }
}

/**
 * Isotropic blur that ramps linearly from 0 at `from` to `maxPx` at `until`,
 * scaled by `amount`. Outside that window, or when lite, no blur.
 */
fun blurAwayAt(t: Double, opts: BlurAwayOpts): BlurAway {
    val none = BlurAway(emptyMap(), null, null, 0.0)
    try {
        val amount = amountOf(opts.amount)
        if (opts.lite == true || amount == 0.0) return none
        // until must exceed from, which keeps the progress division nonzero.
        if (!fin(t) || !fin(opts.from) || !fin(opts.until) || !fin(opts.maxPx) || opts.maxPx <= 0 ||
            opts.until <= opts.from || t < opts.from || t > opts.until
        ) return none
        // progress runs 0..1: from 1, until 3, t 2, maxPx 8 gives sigma 4 before quantising.
        val progress = (t - opts.from) / (opts.until - opts.from)
        val sigma = quantise(opts.maxPx * amount * progress)
        if (sigma == 0.0) return none
        val size = opts.size
        val w = if (size != null && fin(size.w) && size.w > 0) size.w else 0.0
        val h = if (size != null && fin(size.h) && size.h > 0) size.h else 0.0
        val g = gaussianFilter(sigma, sigma, w, h)
        return BlurAway(g.style, null, g.id, sigma)
    } catch (e: Exception) {
        return none
    }
}
