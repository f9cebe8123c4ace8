package com.rentaro.render.captions.looks.kit

import com.rentaro.render.captions.looks.contract.DrawInput
import com.rentaro.render.captions.looks.contract.PersonSnap
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min

// ── Speaker follow: text drifts a little with the speaker's face ──────────────
//
// The face centre is sampled per follow frame, held across frames without a face,
// smoothed, and the text moves by a share of the smoothed face's travel since the
// block opened. A face jump of a quarter frame between two frames is a cut: the
// smoothing restarts there and the jump itself is not followed.

private const val FOLLOW_FPS = 30.0
private const val FOLLOW_GAIN = 0.5
private const val FOLLOW_MAX_X = 0.06
private const val FOLLOW_MAX_Y = 0.04
private const val FOLLOW_SMOOTH = 0.2
private const val CUT_JUMP = 0.25
private const val HOLD_FRAMES = 15
private const val MAX_FRAMES = 600

private val NO_SHIFT = FollowShift(0.0, 0.0)

// One track per personAt function.
private val TRACKS = WeakIdentityMemo<FollowTrack>(16)

/** The follow input of a look's [DrawInput]: its subject, frame and words. */
fun followInputOf(input: DrawInput): FollowInput =
    FollowInput(input.personAt, StageFrame(input.frame.width, input.frame.height, input.frame.video), input.words)

/** [speakerShift] for a look's [DrawInput]. */
fun speakerShift(input: DrawInput, t0: Double, t: Double, opts: FollowOptions? = null): FollowShift =
    speakerShift(followInputOf(input), t0, t, opts)

/**
 * How far text opened at [t0] has followed the speaker by [t], in frame pixels. With a
 * [FollowOptions.keep] the moved box stays inside its rect (less its margin). No subject, no face
 * or a time at or before [t0] gives no shift.
 */
fun speakerShift(input: FollowInput, t0: Double, t: Double, opts: FollowOptions? = null): FollowShift {
    val personAt = input.personAt ?: return NO_SHIFT
    if (!t0.isFinite() || !t.isFinite() || t <= t0) return NO_SHIFT
    val w = input.frame.width
    val h = input.frame.height
    if (!(w > 0.0) || !(h > 0.0)) return NO_SHIFT
    val track = TRACKS.getOrPut(personAt) { FollowTrack() }
    val f1 = Math.round(t * FOLLOW_FPS).toInt()
    val f0 = max(Math.round(t0 * FOLLOW_FPS).toInt(), f1 - MAX_FRAMES)
    val moved = synchronized(track) {
        val frames = track.frames.getOrPut(jsIntString(w) + "x" + jsIntString(h)) { FollowFrameTrack(w, h) }
        travel(track, frames, personAt, f0, f1)
    } ?: return NO_SHIFT
    val dx = (moved[0] * FOLLOW_GAIN).coerceIn(-FOLLOW_MAX_X * w, FOLLOW_MAX_X * w)
    val dy = (moved[1] * FOLLOW_GAIN).coerceIn(-FOLLOW_MAX_Y * h, FOLLOW_MAX_Y * h)
    val raw = FollowShift(dx, dy)
    val keep = opts?.keep ?: return raw
    val m = keep.margin ?: 0.0
    val rect = keep.rect ?: PxBox(0.0, 0.0, w, h)
    return keepShiftInside(raw, keep.box, PxBox(rect.x + m, rect.y + m, rect.w - 2 * m, rect.h - 2 * m))
}

/**
 * [s] limited so that [box] moved by it does not leave [rect]; a box already outside on a side is
 * never pushed further out, nor pulled in.
 */
fun keepShiftInside(s: FollowShift, box: PxBox, rect: PxBox): FollowShift {
    fun axis(d: Double, pos: Double, size: Double, lo: Double, span: Double): Double {
        if (!d.isFinite()) return 0.0
        val least = min(lo - pos, 0.0)
        val most = max(lo + span - (pos + size), 0.0)
        return d.coerceIn(least, max(least, most))
    }
    return FollowShift(axis(s.dx, box.x, box.w, rect.x, rect.w), axis(s.dy, box.y, box.h, rect.y, rect.h))
}

/** The face centre (normalised) the subject shows at follow frame [f], cached per track. */
private fun rawAt(track: FollowTrack, personAt: (Double) -> PersonSnap, f: Int): FollowRaw =
    track.raw.getOrPut(f) {
        val snap = try { personAt(f / FOLLOW_FPS) } catch (e: Exception) { null }
        val b = snap?.face ?: snap?.body
        FollowRaw(b?.let { doubleArrayOf(it.x + it.w / 2.0, it.y + it.h / 2.0) }, null)
    }

/** The face centre in pixels at frame [f], held from the last frame with a face for up to [HOLD_FRAMES]. */
private fun filledAt(track: FollowTrack, ft: FollowFrameTrack, personAt: (Double) -> PersonSnap, f: Int): DoubleArray? {
    ft.filled[f]?.let { return it }
    for (k in 0..HOLD_FRAMES) {
        val face = rawAt(track, personAt, f - k).face ?: continue
        return doubleArrayOf(face[0] * ft.W, face[1] * ft.H).also { ft.filled[f] = it }
    }
    return null
}

/** The smoothed face travel from frame [f0] to [f1], cuts left out; null without a face. */
private fun travel(track: FollowTrack, ft: FollowFrameTrack, personAt: (Double) -> PersonSnap, f0: Int, f1: Int): DoubleArray? {
    var prev: DoubleArray? = null
    var s: DoubleArray? = null
    var anchor: DoubleArray? = null
    var carriedX = 0.0
    var carriedY = 0.0
    for (f in f0..f1) {
        val p = filledAt(track, ft, personAt, f) ?: continue
        val cut = prev != null && (ft.cut[f] ?: (hypot(p[0] - prev[0], p[1] - prev[1]) > CUT_JUMP * ft.W).also { ft.cut[f] = it })
        prev = p
        val cur = s
        if (cur == null || anchor == null || cut) {
            if (cur != null && anchor != null) { carriedX += cur[0] - anchor[0]; carriedY += cur[1] - anchor[1] }
            s = p.copyOf(); anchor = p.copyOf()
            continue
        }
        s = doubleArrayOf(cur[0] + (p[0] - cur[0]) * FOLLOW_SMOOTH, cur[1] + (p[1] - cur[1]) * FOLLOW_SMOOTH)
    }
    val end = s ?: return null
    val a = anchor ?: return null
    ft.smooth[f1] = end
    return doubleArrayOf(carriedX + end[0] - a[0], carriedY + end[1] - a[1])
}
