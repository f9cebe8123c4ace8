package com.rentaro.render.captions.engine

import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Motion math.
 */
object Motion {
    /** Cubic ease-out over normalized progress. */
    fun easeOut(t: Float): Float {
        val u = 1f - t
        // For example, t = 0.5 gives 0.875.
        return 1f - u.toDouble().pow(3.0).toFloat()
    }

    /**
     * Spoken-word dim-to-bright ramp: returns `dim` before `startMs`, then rises quadratically to
     * full over `durMs`. `dim = 1` gives a constant full opacity.
     */
    fun spokenOpacity(now: Float, startMs: Float, dim: Float, durMs: Float = 100f): Float {
        val a = clamp01((now - startMs) / durMs)
        if (now < startMs) return dim
        // For example, dim 0.4 at 50 ms into a 100 ms ramp gives 0.4 + 0.6 * 0.25 = 0.55.
        return dim + (1f - dim) * (a * a)
    }

    /** backOut overshoot easing. */
    fun backOut(t: Float): Float {
        val c1 = 1.70158f
        val c3 = 2.70158f
        val u = t - 1
        // c3 = c1 + 1 makes the curve 0 at t = 0 and exactly 1 at t = 1.
        return c3 * u * u * u + 1f + c1 * u * u
    }

    /**
     * Entrance pose at `now` (ms). Opacity eases in from `startMs` over `opDurMs ?: durMs`; scale
     * runs from `scaleFrom` to 1 over `durMs` (backOut when `overshoot`, else easeOut); `dx/dy`
     * slide to zero over that same window; blur decays to 0 over `blurDurMs ?: durMs`. The
     * opacity, scale and blur progress values are computed independently and clamped to 0..1.
     */
    fun entrancePose(
        now: Float,
        startMs: Float,
        durMs: Float = 380f,
        opDurMs: Float? = null,
        blurDurMs: Float? = null,
        dx: Float = 0f,
        dy: Float = 0f,
        blur: Float = 0f,
        scaleFrom: Float? = null,
        overshoot: Boolean = false,
        fade: Boolean = true,
    ): Pose {
        val p = clamp01((now - startMs) / durMs)
        val op = easeOut(clamp01((now - startMs) / (opDurMs ?: durMs)))
        // With overshoot k passes 1 mid-way, so scale goes above 1 and dx/dy slide past zero
        // before settling.
        val k = if (overshoot) backOut(p) else easeOut(p)
        val decay = 1f - clamp01((now - startMs) / (blurDurMs ?: durMs))
        val blurPx = blur * decay
        val s = if (scaleFrom != null) scaleFrom + (1f - scaleFrom) * k else 1f
        return Pose(
            if (fade) op else 1f,
            s,
            dx * (1f - k),
            dy * (1f - k),
            if (blurPx > 0.05f) blurPx else 0f,
        )
    }

    /** Seeded PRNG: string hash fed to mulberry32. */
    fun random(seed: String): Double {
        var a = 0
        val n = seed.length
        for (i in 0 until n) {
            // (a shl 5) - a is a * 31. Int overflow wraps, so equal seeds always give equal
            // results.
            a = (a shl 5) - a + seed[i].code
        }
        return mulberry32(a)
    }

    private fun mulberry32(a: Int): Double {
        val t = a + 1831565813
        val t1 = ((t ushr 15) xor t) * (t or 1)
        val t2 = t1 xor (((t1 ushr 7) xor t1) * (t1 or 0x3d) + t1)
        // Masking to 32 bits reads the result as unsigned. Dividing by 2^32 keeps the value in [0,
        // 1).
        return ((t2 xor (t2 ushr 14)).toLong() and 0xffffffffL).toDouble() / 4.294967296E9
    }

    /**
     * Pop-in pose: scale goes linearly from `from` up to `mid` and back down to 1 over `dur` ms;
     * with `fade`, opacity ramps 0..1 over the first half of that window.
     */
    fun popIn(now: Float, startMs: Float, box: Boolean = false, fade: Boolean = true): Pose {
        val dur: Float
        val from: Float
        val mid: Float
        val split: Float
        if (box) {
            dur = 130f
            from = 0.78f
            mid = 1.10f
            split = 0.65f
        } else {
            dur = 120f
            from = 0.82f
            mid = 1.08f
            split = 0.60f
        }
        val p = clamp01((now - startMs) / dur)
        val scale = if (p < split) {
            // For example, without box at p = 0.3, scale is 0.82 + 0.26 * 0.5 = 0.95.
            from + (mid - from) * (p / split)
        } else {
            mid + (1f - mid) * ((p - split) / (1f - split))
        }
        // Opacity is full once p reaches 0.5, which is 60 ms without box.
        return Pose(if (fade) clamp01(p / 0.5f) else 1f, scale)
    }

    /**
     * Damped-spring 0 -> 1 value at a (fractional) frame, stepped frame by frame with at most
     * 64 ms per step.
     */
    fun spring(frame: Double, fps: Double, mass: Double = 1.0, stiffness: Double = 100.0, damping: Double = 10.0): Double {
        val f = max(0.0, frame)
        val whole = floor(f)
        val fr = f % 1.0
        var pos = 0.0
        var vel = 0.0
        var prevMs = 0.0
        // Each call replays every frame from 0, so cost grows linearly with frame. Frame 0 has dt
        // 0 and leaves pos at 0. Only the last step uses the fractional part.
        for (frameIdx in 0..whole.toInt()) {
            val nf = frameIdx.toDouble() + if (frameIdx == whole.toInt()) fr else 0.0
            val nowMs = (nf / fps) * 1000.0
            val dt = min(nowMs - prevMs, 64.0) / 1000.0
            prevMs = nowMs

            val v0 = -vel
            val x0 = 1.0 - pos
            // Defaults give zeta 0.5 and omega 10, which takes the underdamped branch. Any zeta ≥
            // 1 uses the critically damped formula.
            val zeta = damping / (2.0 * sqrt(stiffness * mass))
            val omega = sqrt(stiffness / mass)
            if (zeta < 1.0) {
                val wd = sqrt(1.0 - zeta * zeta) * omega
                val sdt = sin(wd * dt)
                val cdt = cos(wd * dt)
                val ed = exp(-zeta * omega * dt)
                val zo = zeta * omega
                val b = v0 + zo * x0
                val x = (b / wd * sdt + x0 * cdt) * ed
                vel = zo * x - ed * (cdt * b - wd * x0 * sdt)
                pos = 1.0 - x
            } else {
                val ed = exp(-omega * dt)
                vel = ed * (v0 * (dt * omega - 1.0) + dt * x0 * (omega * omega))
                pos = 1.0 - (x0 + (omega * x0 + v0) * dt) * ed
            }
        }
        return pos
    }

    /**
     * NaN fails both checks and is returned unchanged.
     */
    fun clamp01(t: Float): Float {
        if (t < 0f) return 0f
        if (t > 1f) return 1f
        return t
    }
}
