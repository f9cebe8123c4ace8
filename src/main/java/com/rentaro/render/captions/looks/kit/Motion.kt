package com.rentaro.render.captions.looks.kit

import com.rentaro.render.captions.looks.contract.FrameInfo
import com.rentaro.render.captions.looks.dom.fixed
import com.rentaro.render.captions.looks.dom.jsNumber
import com.rentaro.render.captions.looks.dom.toFixed
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

/**
 * Word-level motion vocabulary composed into a Look's enter/exit.
 *
 * Pure functions of caption-local progress: a [Pose] is a transform
 * description a shell renders to `transform` + `opacity`. Arrivals move toward
 * rest, departures away from it.
 */

val REST: Pose = Pose(0.0, 0.0, 1.0, 0.0, 1.0)

/**
 * Offsets and rotation add, while scale and opacity multiply. For example, scales 1.2 and 0.5 give
 * 0.6. An empty stack yields REST.
 */
fun stack(vararg ps: Pose): Pose = ps.fold(REST) { acc, p ->
    Pose(acc.x + p.x, acc.y + p.y, acc.scale * p.scale, acc.rotate + p.rotate, acc.opacity * p.opacity)
}

/**
 * `transform` string for a pose, translating in font-size units so the motion
 * scales with type size (a 96px word travels 3x the px of a 32px mark but
 * reads identically). `fontPx` is the element's font size.
 */
fun poseTransform(p: Pose, fontPx: Double): String {
    // x and y are in em, so at fontPx 32 an x of 0.35 becomes 11.2px.
    val tx = fixed(p.x * fontPx, 2)
    val ty = fixed(p.y * fontPx, 2)
    val rot = fixed(p.rotate, 3)
    val sc = fixed(p.scale, 4)
    return "translate(${jsNumber(tx)}px, ${jsNumber(ty)}px) rotate(${jsNumber(rot)}deg) scale(${jsNumber(sc)})"
}

/* Amounts, in em-equivalents. */
private const val TRAVEL_EM = 0.35 // lift / sink
/**
 * Side entrances travel farther than lift and sink so the slide reads across the line.
 */
private const val SIDE_EM = 1.2 // fromLeft / fromRight
private const val TIP_DEG = 12.0

/** Arrival pose for a named entrance at progress `p` (0..1).
 *  `appear` flips opacity 0→1 instantly at the first frame. */
fun arrival(name: String, p: Double): Pose {
    val t = clamp(p)
    // Opacity reaches full at one third of the window (t = 1/3 gives 1).
    val quick = clamp(t * 3.0) // "get in" well inside the window

    // Unknown names fall back to REST, which is fully visible and still.
    return when (name) {
        "appear" -> REST.copy(opacity = if (t > 0) 1.0 else 0.0)
        "fadeIn" -> REST.copy(opacity = ease.outCubic(t).toDouble())
        "punch" -> REST.copy(scale = lerp(PUNCH_FROM, 1.0, ease.outCubic(t).toDouble()), opacity = quick)
        "thump" -> REST.copy(
            scale = lerp(THUMP_FROM, 1.0, ease.outQuint(clamp(t / 0.6)).toDouble()),
            opacity = clamp(t * 5.0),
        )
        "swell" -> REST.copy(scale = lerp(SWELL_FROM, 1.0, ease.outBack(1.2)(t).toDouble()), opacity = quick)
        "fromLeft" -> REST.copy(x = -SIDE_EM * (1.0 - ease.outExpo(t).toDouble()), opacity = quick)
        "fromRight" -> REST.copy(x = SIDE_EM * (1.0 - ease.outExpo(t).toDouble()), opacity = quick)
        "lift" -> REST.copy(y = TRAVEL_EM * (1.0 - ease.outExpo(t).toDouble()), opacity = quick)
        "sink" -> REST.copy(y = -TRAVEL_EM * (1.0 - ease.outExpo(t).toDouble()), opacity = quick)
        "tipIn" -> REST.copy(
            rotate = TIP_DEG * (1.0 - ease.outExpo(t).toDouble()),
            y = TRAVEL_EM * 0.5 * (1.0 - ease.outExpo(t).toDouble()),
            opacity = quick,
        )
        else -> REST
    }
}

/** Exits ease in (inCubic) so they accelerate away. `vanish` cuts hard at the end. */
fun departure(name: String, q: Double): Pose {
    val t = clamp(q)
    // Shared by the scale and slide exits; fadeOut fades linearly instead.
    val fade = 1.0 - ease.inCubic(t).toDouble()
    // Unknown names fall back to REST.
    return when (name) {
        "vanish" -> REST.copy(opacity = if (t >= 1.0) 0.0 else 1.0)
        "fadeOut" -> REST.copy(opacity = 1.0 - t)
        "shrink" -> REST.copy(scale = lerp(1.0, 0.4, ease.inCubic(t).toDouble()), opacity = fade)
        "swellOut" -> REST.copy(scale = lerp(1.0, 1.35, ease.inCubic(t).toDouble()), opacity = fade)
        "toLeft" -> REST.copy(x = -SIDE_EM * ease.inCubic(t).toDouble(), opacity = fade)
        "toRight" -> REST.copy(x = SIDE_EM * ease.inCubic(t).toDouble(), opacity = fade)
        "liftOut" -> REST.copy(y = -TRAVEL_EM * ease.inCubic(t).toDouble(), opacity = fade)
        "sinkOut" -> REST.copy(y = TRAVEL_EM * ease.inCubic(t).toDouble(), opacity = fade)
        else -> REST
    }
}

/* ── The look-wide rhythm: settle · idle · picture-drift ──────────────────
   All optional and caller-driven — a shell applies what it wants. */

/** A tiny final scale-pop as a word lands — the arrival has "weight". */
fun settle(age: Double): Pose {
    // Nothing pops before the word lands.
    if (age <= 0) return REST
    // A damped sine: 3% amplitude at 3.2 cycles per unit of age, with the envelope shrinking by
    // e^-6 per unit, so by age 1 it is about 0.00007.
    val pop = SETTLE_AMP * exp(-SETTLE_DECAY * age) * sin(SETTLE_HZ * 2.0 * PI * age)
    return REST.copy(scale = 1.0 + pop)
}

/** A slow corner micro-drift held after settle (em units, so it scales with
 *  type). `amount` 0 kills it (reduced-motion). `key` should be per-word so
 *  a line's words breathe out of phase. */
fun idle(t: Double, key: String, amount: Double = 1.0): Pose {
    // The phase depends only on the key's hash, so each word keeps its own offset from frame to
    // frame.
    val ph = (hashString(key).rem(1000.0) / 1000.0) * 2.0 * PI
    val w = 2.0 * PI
    // Periods are 3.7 for x, 5.3 for y and 9.0 for rotate, so the motion rarely lines up. At
    // amount 1 the amplitudes are 0.02em and 0.4deg.
    return REST.copy(
        x = (IDLE_EM * amount) * sin(w * t / IDLE_P1 + ph),
        y = (IDLE_EM * amount) * sin(w * t / IDLE_P2 + ph * 1.7),
        rotate = (IDLE_DEG * amount) * sin(w * t / (IDLE_P1 + IDLE_P2) + ph * 0.6),
    )
}

/** A slow picture swell: scale eases up by 4% × `amount` over DRIFT_CYCLE_S
 *  seconds after `since` (the last cut), with a gentle pan and tilt.
 *  `amount` <= 0 disables it. */
fun pictureDrift(
    t: Double,
    since: Double,
    width: Double,
    height: Double,
    amount: Double = 1.0,
    key: String = "",
): PictureDrift {
    if (amount <= 0) return PictureDrift(scale = 1.0, x = 0.0, y = 0.0, rotate = 0.0)
    // Times before since count as age 0; the age is normalized over DRIFT_CYCLE_S and held at 1
    // afterwards.
    val age = min(1.0, max(0.0, t - since) / DRIFT_CYCLE_S)
    // A cosine ease from 0 to 1, with age 0.5 giving 0.5. At amount 1, scale rests at 1.04 once
    // the cycle ends.
    val env = 0.5 - (cos(PI * age) / 2.0)
    val ph = (hashString(key).rem(997.0) / 997.0) * 2.0 * PI
    // Pan scales with the shorter side, so a 1080x1920 frame gives 0.006 × 1080 = 6.48px.
    val m = min(width, height)
    val dx = (DRIFT_PAN * amount) * m
    val dy = (DRIFT_PAN * amount) * m
    val wd = 2.0 * PI
    // Pan and tilt depend only on t, so they keep oscillating after the swell completes.
    return PictureDrift(
        scale = 1.0 + (DRIFT_ZOOM * amount) * env,
        x = dx * sin(wd * t / 11.399999999999999 + ph),
        y = dy * sin(wd * t / 13.799999999999999 + ph * 1.3),
        rotate = (DRIFT_DEG * amount) * sin(wd * t / 17.4 + ph * 0.7),
    )
}

/** [pictureDrift] over a [FrameInfo]. */
fun pictureDrift(
    t: Double,
    since: Double,
    frame: FrameInfo,
    amount: Double = 1.0,
    key: String = "",
): PictureDrift = pictureDrift(t, since, frame.width, frame.height, amount, key)

/** The CSS `transform` string for a [PictureDrift]:
 *  `translate(x, y) rotate(deg) scale(s)`. */
fun driftTransform(d: PictureDrift): String {
    // d.x and d.y are already in pixels, so there is no font-size conversion.
    val tx = toFixed(d.x, 2)
    val ty = toFixed(d.y, 2)
    val r = toFixed(d.rotate, 3)
    val s = toFixed(d.scale, 4)
    return "translate(${tx}px, ${ty}px) rotate(${r}deg) scale($s)"
}

/** A per-word stagger offset across `n` words spanning `spanS` seconds. */
fun stagger(i: Int, n: Int, spanS: Double): Double = if (n <= 1) 0.0 else spanS * i / (n - 1)

// ── Motion constants (kept adjacent to the motion reads they drive).
private const val PUNCH_FROM = 1.35
/**
 * Swell grows from 40% size, with outBack overshooting past 1.
 */
private const val SWELL_FROM = 0.4
/**
 * Thump lands from double size.
 */
private const val THUMP_FROM = 2.0

private const val IDLE_EM = 0.02
private const val IDLE_P1 = 3.7
private const val IDLE_P2 = 5.3
private const val IDLE_DEG = 0.4

/**
 * A 4% zoom at amount 1.
 */
private const val DRIFT_ZOOM = 0.04
private const val DRIFT_PAN = 0.006
private const val DRIFT_DEG = 0.5
private const val DRIFT_CYCLE_S = 6.0

private const val SETTLE_AMP = 0.03
/**
 * The settle envelope decays by e^-6 per unit of age.
 */
private const val SETTLE_DECAY = 6.0
private const val SETTLE_HZ = 3.2
