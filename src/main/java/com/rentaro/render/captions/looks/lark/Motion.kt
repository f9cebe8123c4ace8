package com.rentaro.render.captions.looks.lark

import kotlin.math.PI
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sin

// ── Motion ──
// Time is in seconds everywhere here. Everything is deterministic:
// same inputs → same frames.

private val REST = Pose(0.0, 0.0, 1.0, 0.0, 1.0)

/** Arrival durations in seconds; "plain" has none. */
private val DURATION = mapOf(
    "pop" to 0.12, "slide" to 0.30, "drop" to 0.20, "slam" to 0.16,
    "lift" to 0.22, "fade" to 0.20, "spin" to 0.26, "grow" to 0.22,
    "vault" to 0.28, "plain" to 0.0,
)

// ── the whip curve ──
// (time in s, signed offset in units of u), linearly interpolated
// between knots; zero from the last knot on.
private val WHIP = arrayOf(
    doubleArrayOf(0.00, 0.260), doubleArrayOf(0.035, 0.120),
    doubleArrayOf(0.065, -0.006), doubleArrayOf(0.100, -0.030),
    doubleArrayOf(0.150, -0.042), doubleArrayOf(0.190, -0.039),
    doubleArrayOf(0.220, -0.028), doubleArrayOf(0.250, -0.012),
    doubleArrayOf(0.310, 0.008), doubleArrayOf(0.375, 0.018),
    doubleArrayOf(0.440, 0.016), doubleArrayOf(0.500, 0.010),
    doubleArrayOf(0.560, 0.002), doubleArrayOf(0.620, 0.000),
)

/**
 * Maps progress 0..1 onto 0..1 and decelerates toward the end; outCubic(0.5) = 0.875.
 */
private fun outCubic(p: Double): Double = 1 - (1 - p).pow(3)
private fun outQuint(p: Double): Double = 1 - (1 - p).pow(5)

/** Arrival duration in seconds, 0 for unknown arrivals. */
fun arrivalLength(name: String): Double = DURATION[name] ?: 0.0

private fun whipAt(tau: Double): Double {
    if (tau >= WHIP[WHIP.size - 1][0]) return 0.0
    for (i in 1 until WHIP.size) {
        if (tau <= WHIP[i][0]) {
            val a = WHIP[i - 1]
            val b = WHIP[i]
            // Linear step between the two surrounding knots, e.g. tau 0.05 gives 0.120 + (-0.126)
            // * 0.015 / 0.030 = 0.057.
            return a[1] + (b[1] - a[1]) * (tau - a[0]) / (b[0] - a[0])
        }
    }
    return 0.0
}

/** Pose of a piece with an explicit entrance at piece-local time tau;
 * u is the unit length, d the width the piece slides in from. */
fun enterPose(p: Piece, e: Entrance, tau: Double, u: Double, d: Double): Pose {
    val delay = e.delay ?: 0.0
    val tt = tau - delay
    // Before its delay the piece is held at rest and fully transparent.
    if (tt < 0) return REST.copy(opacity = 0.0)
    val dist = (e.dist ?: 0.0) * (if (e.em == true) p.px else u)
    // The 1 ms floor keeps the division below from dividing by zero when dur is 0.
    val dur = max(0.001, e.dur ?: 0.2)
    val prog = clamp01(tt / dur)
    // rem runs from 1 to 0, so every offset below shrinks to nothing as the entrance ends.
    val rem = 1 - outCubic(prog)
    val hs = when (e.dir) { "left" -> -1.0; "right" -> 1.0; else -> 0.0 }
    val vs = if (e.dir == "up") -1.0 else 0.0
    val from = e.from ?: 1.0
    return when (e.kind) {
        "glide" -> REST.copy(
            dx = hs * dist * rem,
            dy = vs * dist * rem,
            opacity = from + (1 - from) * clamp01(prog * 2),
        )
        "edge" -> {
            // Starts the piece fully off-frame with a 0.02u margin: past the left edge by its own
            // width, or past d on the right.
            val off = if (e.dir == "left") -(p.x + p.w + u * 0.02) else (d - p.x) + u * 0.02
            REST.copy(dx = off * rem)
        }
        "whip" -> {
            val s = whipAt(tt) * (e.amp ?: 1.0) * u
            REST.copy(dx = hs * s, dy = vs * s)
        }
        "fall" -> REST.copy(
            dy = -dist * rem,
            turn = (e.turn ?: 0.0) * rem,
            opacity = from + (1 - from) * clamp01(prog * 2),
        )
        "grow" -> REST.copy(scale = from + (1 - from) * outCubic(prog))
        "fade" -> REST.copy(opacity = from + (1 - from) * prog)
        "spin" -> REST.copy(
            dx = dist * rem,
            turn = (e.turn ?: 0.0) * rem,
            opacity = from + (1 - from) * clamp01(prog * 2.5),
        )
        else -> REST
    }
}

/** Arrival pose at piece-local time tau; REST once the arrival window
 * is over. */
fun arrive(p: Piece, tau: Double, u: Double, d: Double): Pose {
    // Hidden before its start, ahead of both explicit entrances and named arrivals.
    if (tau < 0) return REST.copy(opacity = 0.0)
    // An explicit entrance overrides the named arrival.
    p.enter?.let { return enterPose(p, it, tau, u, d) }
    val len = DURATION[p.arrival] ?: 0.0
    // Unknown names and "plain" have length 0, so they always render at rest.
    if (len == 0.0 || tau >= len) return REST
    val prog = clamp01(tau / len)
    return when (p.arrival) {
        "pop" -> REST.copy(scale = 1 + (1 - outCubic(prog)) * 0.70)
        "slam" -> REST.copy(scale = 1 + (1 - outCubic(prog)) * 1.60,
            opacity = 0.5 + 0.5 * clamp01(prog * 4))
        "drop" -> REST.copy(dy = -0.12 * u * (1 - outBack(prog)),
            opacity = clamp01(prog * 3) * 0.6 + 0.4)
        "lift" -> REST.copy(dy = 0.10 * u * (1 - outCubic(prog)),
            opacity = clamp01(prog * 2.5) * 0.6 + 0.4)
        "slide" -> REST.copy(dx = (if (p.side == "left") -(p.x + p.w + u * 0.02)
            else (d - p.x) + u * 0.02) * (1 - outQuint(prog)))
        "fade" -> REST.copy(opacity = outCubic(prog) * 0.75 + 0.25)
        "grow" -> REST.copy(scale = max(0.2, outBack(prog) * 0.8 + 0.2),
            opacity = 0.5 + 0.5 * clamp01(prog * 4))
        "spin" -> REST.copy(scale = 0.55 + outBack(prog) * 0.45,
            turn = -25.0 * (1 - outCubic(prog)),
            opacity = 0.5 + 0.5 * clamp01(prog * 3))
        "vault" -> {
            val s = if (p.side == "left") 1.0 else -1.0
            val rm = 1 - outCubic(prog)
            REST.copy(dx = s * 0.35 * u * rm, dy = -0.35 * u * rm,
                turn = s * 30 * rm,
                opacity = 0.5 + 0.5 * clamp01(prog * 3))
        }
        else -> REST
    }
}

/** Fade-out pinned to the cue's close over the last exitS seconds;
 * scale eases to 0.94 over that window. */
fun leave(t: Double, close: Double, exitS: Double): LeaveResult {
    // The negated test also catches NaN; with no exit window the piece cuts out exactly at close.
    if (!(exitS > 0)) return LeaveResult(if (t < close) 1.0 else 0.0, 1.0)
    // With close 5 and exitS 0.5, t 4.75 gives prog 0.5, so alpha 0.5 and scale 0.97; earlier
    // times clamp to prog 0.
    val prog = clamp01((t - (close - exitS)) / exitS)
    return LeaveResult(1 - prog, 1 - prog * 0.06)
}

/** A small vertical micro-drift, sine-based on the global clock so it is
 * deterministic per frame; the phase varies per piece. Off when drift
 * is "none". */
fun life(p: Piece, t: Double, u: Double, drift: String): LifeResult {
    if (drift == "none") return LifeResult(0.0, 0.0)
    val seed = (hash32(p.id) % 1000L) / 1000.0
    // Period 2.6 s; the id-derived seed shifts the phase so pieces don't move in step.
    val s = sin((t / 2.6 + seed) * 2 * PI)
    return LifeResult(dy = s * 0.0035 * u, turn = 0.0)
}

/** Push-in scale: 103.7% at +1s, only in push mode. */
fun pushIn(drift: String, sinceOpen: Double): Double =
    if (drift == "push") 1 + max(0.0, sinceOpen) * 0.037 else 1.0

private fun clamp01(v: Double): Double = max(0.0, min(1.0, v))

// ease-out with a slight overshoot
private fun outBack(p: Double): Double {
    // Hits 0 at p 0 and 1 at p 1, overshooting in between, e.g. about 1.049 at p 0.7.
    val q = p - 1
    return 1 + 2.2 * q * q * q + 1.2 * q * q
}
