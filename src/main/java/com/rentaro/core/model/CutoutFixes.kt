package com.rentaro.core.model

import kotlin.math.abs
import kotlin.math.max

/**
 * Per-frame object-cutout correction geometry.
 */
object CutoutFixes {
    /** Default stroke radius. */
    const val DEFAULT_R = 0.035f
    const val MIN_R = 0.008f
    const val MAX_R = 0.12f
    /** Point-simplification step, in the same units as the stroke coordinates. */
    const val POINT_STEP = 0.004f
    /** Default feather. */
    const val FEATHER = 0.22f

    private fun r4(v: Float): Float = (Math.rint(v * 10000.0) / 10000.0).toFloat()

    /** The strokes active at [tMs], in list order. */
    fun at(strokes: List<CutoutStroke>, tMs: Double): List<CutoutStroke> =
        strokes.filter { tMs in it.startMs..it.endMs }

    /**
     * Point thinning for strokes given as flat x,y pairs: drop points within
     * [POINT_STEP] of the LAST KEPT point and keep the stroke's first and last
     * points; all coordinates are rounded to 4 decimals. Inputs of up to 4
     * coordinates are only rounded.
     */
    fun simplify(pts: List<Float>): List<Float> {
        if (pts.size <= 4) return pts.map { r4(it) }
        val keep = ArrayList<Float>()
        keep.add(pts[0]); keep.add(pts[1])
        var lx = pts[0]; var ly = pts[1]
        val n = pts.size / 2
        for (i in 1 until n - 1) {
            val x = pts[i * 2]; val y = pts[i * 2 + 1]
            if (Math.hypot((x - lx).toDouble(), (y - ly).toDouble()) >= POINT_STEP) {
                keep.add(x); keep.add(y); lx = x; ly = y
            }
        }
        // The end point is kept even when it lies within POINT_STEP of the previous kept point.
        keep.add(pts[pts.size - 2]); keep.add(pts[pts.size - 1])
        return keep.map { r4(it) }
    }

    /**
     * Next visual cut after [tMs] on the face track: a jump between consecutive
     * samples (x jump > 0.12, headTop jump > 0.10), returned as the midpoint of
     * the two sample times. Pairs of samples more than 450 ms apart are skipped.
     */
    fun nextCut(face: FaceTrack?, tMs: Double): Double? {
        val ft = face ?: return null
        val t = ft.t
        for (k in 1 until t.size) {
            if (t[k] <= tMs) continue
            // A jump across a gap over 450 ms is never reported as a cut.
            if (t[k] - t[k - 1] > 450.0) continue
            if (abs(ft.cx[k] - ft.cx[k - 1]) > 0.12 || abs(ft.headTop[k] - ft.headTop[k - 1]) > 0.10) {
                val m = (t[k] + t[k - 1]) / 2.0
                if (m > tMs) return m
            }
        }
        return null
    }

    /**
     * Hold range of a fix window in project time. Without [untilShot] it holds
     * one frame (±[frameMs]/2); with it, the hold lasts until the end of the
     * window containing [tMs] or the next cut, whichever comes first.
     * Returns (a, b).
     */
    fun holdRange(
        tMs: Double,
        frameMs: Double,
        untilShot: Boolean,
        face: FaceTrack?,
        windows: List<Pair<Double, Double>>,
    ): Pair<Double, Double> {
        val a = max(0.0, tMs - frameMs / 2.0)
        if (!untilShot) return a to (tMs + frameMs / 2.0)
        // Windows are inclusive at both ends; with overlaps the first listed wins, and no match
        // falls back to one frame.
        val sh = windows.firstOrNull { tMs in it.first..it.second }
            ?: return a to (tMs + frameMs / 2.0)
        var b = sh.second
        // A cut can only shorten the hold, never extend it.
        nextCut(face, tMs)?.let { if (it < b) b = it }
        return a to b
    }

    /**
     * Active geometry of one stroke at [tMs]: the stored points for static
     * marks; for "keep" marks, the same point list moved from the face box at
     * the stroke's start to the face box at [tMs] and scaled by the ratio of
     * the face heights (clamped to 0.6..1.6).
     */
    fun geometryAt(s: CutoutStroke, tMs: Double, face: FaceTrack?): Pair<List<Float>, Float> {
        if (s.mode != "keep" || face == null) return s.pts to s.r
        val a = face.at(s.startMs) ?: return s.pts to s.r
        val b = face.at(tMs) ?: return s.pts to s.r
        val ha = a.faceBottom - a.faceTop
        val hb = b.faceBottom - b.faceTop
        // A near-zero start height keeps the scale at 1; heights 0.2 to 0.4 give 2.0, clamped to
        // 1.6.
        val s2 = ((if (ha > 1e-4) hb / ha else 1.0)).coerceIn(0.6, 1.6)
        val pts = ArrayList<Float>(s.pts.size)
        for (i in 0 until s.pts.size / 2) {
            val px = s.pts[i * 2]; val py = s.pts[i * 2 + 1]
            pts.add((b.cx + (px - a.cx) * s2).toFloat())
            pts.add((b.headTop + (py - a.headTop) * s2).toFloat())
        }
        return pts to (s.r * s2).toFloat()
    }

    /**
     * Flagged frames from a per-frame mask-area curve: a frame is flagged if
     * its area differs from the median of its neighbours (up to 3 on each side,
     * at most 6 frames away, at least 3 needed) by ≥0.012 AND ≥35% relative;
     * a flagged frame is reported only if it lies more than 2 past the
     * previous flagged one.
     */
    fun problemFrames(areas: Map<Int, Float>): List<Int> {
        val cached = areas.keys.sorted()
        val flagged = ArrayList<Int>()
        cached.forEachIndexed { pos, i ->
            val a = areas.getValue(i)
            val near = ArrayList<Float>()
            for (d in 1 until 4) {
                // Neighbours are picked by position among the sorted keys, so gaps in frame
                // numbers can leave fewer than three.
                cached.getOrNull(pos - d)?.takeIf { abs(it - i) <= 6 }?.let { near.add(areas.getValue(it)) }
                cached.getOrNull(pos + d)?.takeIf { abs(it - i) <= 6 }?.let { near.add(areas.getValue(it)) }
            }
            if (near.size < 3) return@forEachIndexed
            val sorted = near.sorted()
            // With an even count this is the upper middle value, e.g. sorted[2] of four.
            val med = sorted[sorted.size / 2]
            val dev = abs(a - med)
            // max(med, 0.02f) keeps the ratio finite when the median is zero; e.g. a=0.05,
            // med=0.03 gives dev 0.02 and ratio 0.67, so the frame is flagged.
            if (dev >= 0.012f && dev / max(med, 0.02f) >= 0.35f) flagged.add(i)
        }
        val out = ArrayList<Int>()
        flagged.forEachIndexed { k, i ->
            if (k == 0 || i - flagged[k - 1] > 2) out.add(i)
        }
        return out
    }
}
