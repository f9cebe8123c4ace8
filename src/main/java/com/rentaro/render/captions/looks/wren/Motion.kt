package com.rentaro.render.captions.looks.wren

import kotlin.math.PI
import kotlin.math.floor
import kotlin.math.pow
import kotlin.math.sin

val REST = Pose(1.0, 0.0, 0.0, 1.0)

/**
 * NaN fails both tests and is returned unchanged.
 */
fun clamp01(v: Double): Double = when {
    v < 0 -> 0.0
    v > 1 -> 1.0
    else -> v
}

/** JS Math.round: ties round toward +∞. */
fun jsRound(x: Double): Double = floor(x + 0.5)

fun outCubic(p: Double) = 1 - (1 - clamp01(p)).pow(3)
fun outQuad(p: Double) = 1 - (1 - clamp01(p)).pow(2)
fun inQuad(p: Double) = clamp01(p) * clamp01(p)
/**
 * Not clamped here, so callers must pass p already in 0..1. Both halves give 0.5 at p = 0.5.
 */
private fun inOutQuad(p: Double) = if (p < 0.5) 2 * p * p else 1 - 2 * (1 - p) * (1 - p)

/** easeOutBack — the slight overshoot that lets a swell pass 1 then settle. */
fun outBack(p: Double, s: Double = 1.70158): Double {
    val t = clamp01(p) - 1
    // Always 0 at p = 0 and 1 at p = 1; between them it rises above 1 before settling.
    return 1 + (s + 1) * t * t * t + s * t * t
}

/** Opacity floor of a beat's first frame. */
private const val FIRST_FRAME_OPACITY = 0.30

/** Beat end is never fully still: after the word settles, a small sideways sway and a slow
 *  swell carry on so nothing freezes on screen. */
fun afterLanding(t: Double, since: Double, phase: Double, d: Double): AfterLandingResult {
    val u = maxOf(0.0, t - since)
    // Sway has a 3.4 s period. The swell grows from 1 to 1.02 over 3 s after landing, then holds.
    return AfterLandingResult(d * 0.0035 * sin(2 * PI * u / 3.4 + phase), 1 + 0.02 * outQuad(u / 3.0))
}

// ── Beat timings, in seconds. ──
const val SMALL_IN_S = 0.16   // pop in
const val BIG_IN_S = 0.22     // slide in
const val WHIP_S = 0.20       // whip in
const val WHIP_SMEAR_W = 0.30
const val WHIP_W = 0.30
const val STACK_OUT_S = 0.15  // previous line exiting

// ── Beat transitions. Each returns a Pose at progress 0→1. ──

/** beat:small — in: pop in (scale 0.7→1 with overshoot) + fade.   0–160ms */
fun smallIn(p: Double): Pose {
    if (p >= 1) return REST
    val t = clamp01(p)
    return Pose(
        opacity = FIRST_FRAME_OPACITY + 0.7 * clamp01(t / 0.6),
        dx = 0.0, dy = 0.0,
        scale = 0.7 + 0.3 * outBack(t, 1.6),
    )
}

/** beat:big in — slide by travel (dir: +1 right / −1 left) while fading, eased with a soft
 *  outBack so the motion resolves instead of stopping dead. scale 1.  0–220ms */
fun bigIn(p: Double, dir: Int, travel: Double): Pose {
    if (p >= 1) return REST
    val t = clamp01(p)
    // Because k overshoots past 1, dx briefly crosses to the opposite side of rest.
    val k = outBack(t, 0.9)
    return Pose(
        opacity = FIRST_FRAME_OPACITY + 0.7 * clamp01(t / 0.35),
        dx = dir * travel * (1 - k),
        dy = 0.0,
        scale = 1.0,
    )
}

/** beat:whip in — slide in by travel while fading, eased in and out to rest (scale 1). 0–200ms */
fun whipIn(p: Double, dir: Int, travel: Double): Pose {
    if (p >= 1) return REST
    val t = clamp01(p)
    val k = inOutQuad(t)
    return Pose(
        opacity = FIRST_FRAME_OPACITY + 0.7 * clamp01(t / 0.15),
        dx = dir * travel * (1 - k),
        dy = 0.0,
        scale = 1.0,
    )
}

/** The whip's horizontal smear amount: only exists while the word is moving and dies off
 *  near the settle. */
fun whipSmear(p: Double, d: Double): Double {
    // Written as !(p > 0) so that NaN returns no smear, along with zero and negative progress.
    if (!(p > 0) || p >= 1) return 0.0
    // Full smear until p = 0.45, then it decays to 0 at p = 1; at p = 0.725 it is (0.5)^1.5 ≈ 0.35
    // of full.
    return d * WHIP_SMEAR_W * kotlin.math.min(1.0, ((1 - p) / 0.55).pow(1.5))
}

/** wren's STACKED transition (previous adjacent line exiting): fade the OLD line out while
 *  it moves in the chosen direction. */
fun stackOut(kind: String?, p: Double, unit: Double): Pose {
    // The old line stays untouched until its exit starts; at p = 1 it is fully transparent rather
    // than REST.
    if (p <= 0) return REST
    val t = clamp01(p)
    val e = 1 - outQuad(t)
    return when (kind) {
        "slide" -> Pose(e, unit * 1.5 * inQuad(t), 0.0, 1.0)
        "rise" -> Pose(e, 0.0, -unit * 0.8 * inQuad(t), 1.0)
        "drop" -> Pose(e, 0.0, unit * 0.8 * inQuad(t), 1.0)
        "zoom" -> Pose(e, 0.0, 0.0, 1 - inQuad(t) * 0.35)
        "fade" -> Pose(e, 0.0, 0.0, 1.0)
        else -> Pose(1 - inQuad(t), 0.0, 0.0, 1.0)
    }
}

// ── The user's chosen transition kind, drawn in place of the beat's own reveal. ──

/** User transition for a single word reveal. */
fun userWordIn(kind: String, p: Double, unit: Double): Pose {
    if (p >= 1) return REST
    val t = clamp01(p)
    val o = FIRST_FRAME_OPACITY + 0.7 * outQuad(t)
    return when (kind) {
        "slide" -> Pose(o, unit * 0.8 * (1 - outCubic(t)), 0.0, 1.0)
        "rise" -> Pose(o, 0.0, unit * 0.45 * (1 - outCubic(t)), 1.0)
        "drop" -> Pose(o, 0.0, -unit * 0.45 * (1 - outCubic(t)), 1.0)
        "fade" -> Pose(o, 0.0, 0.0, 1.0)
        "blur" -> Pose(o, 0.0, 0.0, 1.0)
        "zoom" -> Pose(o, 0.0, 0.0, 1.35 - 0.35 * outCubic(t))
        "bounce" -> Pose(o, 0.0, -unit * 0.3 * sin(PI * t) * (1 - t), 1.0)
        else -> Pose(o, 0.0, 0.0, 0.6 + 0.4 * outBack(t, 2.2)) // pop
    }
}

/** User transition for a stacked line reveal. */
fun userStackIn(kind: String, p: Double, unit: Double): Pose {
    if (p >= 1) return REST
    val t = clamp01(p)
    val o = outQuad(t)
    return when (kind) {
        "pop" -> Pose(o, 0.0, 0.0, 0.7 + 0.3 * outBack(t, 2.0))
        "rise" -> Pose(o, 0.0, unit * 0.8 * (1 - outCubic(t)), 1.0)
        "drop" -> Pose(o, 0.0, -unit * 0.8 * (1 - outCubic(t)), 1.0)
        "fade" -> Pose(o, 0.0, 0.0, 1.0)
        "zoom" -> Pose(o, 0.0, 0.0, 0.6 + 0.4 * outCubic(t))
        else -> Pose(o, -unit * 1.5 * (1 - outCubic(t)), 0.0, 1.0) // slide
    }
}

/** Combines two poses: opacities and scales multiply, offsets add. */
fun compose(a: Pose, b: Pose): Pose =
    Pose(a.opacity * b.opacity, a.dx + b.dx, a.dy + b.dy, a.scale * b.scale)
