package com.rentaro.core.edit

import com.rentaro.core.model.AudioItem
import com.rentaro.core.model.Keyframe
import com.rentaro.core.model.Kf
import com.rentaro.core.model.Overlay
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToLong

/**
 * The time math behind dragging and trimming timeline layers: moves, edge trims, fitting a trim to
 * the backing file, and rebasing keyframes when a clip's start moves.
 */
object LayerTimes {
    /** The shortest span a trim may leave behind. */
    const val MIN_MS = 300L

    /** Which edge (or the whole body) a pointer is dragging. */
    enum class Mode { MOVE, LEFT, RIGHT }

    data class Span(val startMs: Long, val durationMs: Long)

    /**
     * When lo > hi, lo wins.
     */
    private fun clamp(v: Double, lo: Double, hi: Double) = max(lo, min(hi, v))

    /**
     * The span a drag of [dMs] produces in the timeline domain (ms).
     *
     * Everything stays within 0..max([editMs], current end); a trim leaves at least [MIN_MS].
     */
    fun at(s0: Long, d0: Long, mode: Mode, dMs: Double, editMs: Long): Span {
        val end = s0 + d0.toDouble()
        /**
         * A clip already past editMs may still reach its own end.
         */
        val right = maxOf(editMs.toDouble(), end)
        return when (mode) {
            Mode.MOVE -> {
                // Start stays in 0..right-d0 and the duration is kept; e.g. s0 1000, d0 2000,
                // editMs 5000 lets the start reach at most 3000.
                val s = clamp(s0 + dMs, 0.0, max(0.0, right - d0))
                Span(s.roundToLong(), d0)
            }
            Mode.LEFT -> {
                // The right edge stays put.
                val s = clamp(s0 + dMs, 0.0, max(0.0, end - MIN_MS))
                Span(s.roundToLong(), (end - s).roundToLong())
            }
            Mode.RIGHT -> {
                // If s0 + MIN_MS is past right, clamp returns the lower bound, so the clip extends
                // past right to keep MIN_MS.
                val e = clamp(end + dMs, (s0 + MIN_MS).toDouble(), right)
                Span(s0, (e - s0).roundToLong())
            }
        }
    }

    /**
     * Bound a span by the *backing file*, so the clip can't claim material that isn't there.
     * `fileMs` is the source's length; null or non-positive means unbounded.
     * [startMs]/[inMs] are the clip's current start and in point, so a left trim can't walk `in`
     * back past 0.
     */
    fun fitInFile(mode: Mode, span: Span, startMs: Long, inMs: Long, speed: Float, fileMs: Long?): Span {
        val sp = if (speed > 0f) speed.toDouble() else 1.0
        // A right trim can't outlast (file - inMs) / speed, but never drops below 200 ms, even
        // past the file.
        val file = fileMs?.takeIf { it > 0 }?.toDouble() ?: Double.POSITIVE_INFINITY
        return when (mode) {
            // Moves aren't bounded by the file.
            Mode.MOVE -> span
            // The right edge stays put; the start can't go earlier than the file's beginning.
            Mode.LEFT -> {
                val e = span.startMs + span.durationMs
                // startMs - inMs / speed is where the file's beginning sits on the timeline; e.g.
                // start 5000, in 2000, speed 2 puts it at 4000. A left trim can't start earlier
                // than that.
                val start = max(span.startMs.toDouble(), startMs - inMs / sp).roundToLong()
                Span(start, e - start)
            }
            // Can't outlast the file, but keeps at least 200 ms.
            Mode.RIGHT -> Span(
                span.startMs,
                max(200.0, minOf(span.durationMs.toDouble(), (file - inMs) / sp)).roundToLong(),
            )
        }
    }

    /** The in point after a left trim moved the clip's start from [oldStart] to [newStart], never below 0. */
    fun inAfterTrim(inMs: Long, oldStart: Long, newStart: Long, speed: Float): Long {
        val sp = if (speed > 0f) speed.toDouble() else 1.0
        // Timeline ms become file ms by multiplying by speed; e.g. in 1000 with the start moved
        // 500 later at speed 2 gives 2000.
        return max(0L, (inMs + (newStart - oldStart) * sp).roundToLong())
    }

    /**
     * Applies a drag's [span] to an audio clip, fitted to its file; a left trim also moves the in
     * point and rebases the keyframes.
     */
    fun retimed(a: AudioItem, span: Span, mode: Mode, fileMs: Long?): AudioItem {
        val f = fitInFile(mode, span, a.startMs, a.inMs, a.speed, fileMs)
        val left = mode == Mode.LEFT
        return a.copy(
            startMs = f.startMs, durationMs = f.durationMs,
            inMs = if (left) inAfterTrim(a.inMs, a.startMs, f.startMs, a.speed) else a.inMs,
            kf = if (left) rebase(a.kf, a.startMs, f.startMs) else a.kf,
        )
    }

    /** As for audio; a [still] overlay is neither fitted to a file nor has its in point moved. */
    fun retimed(o: Overlay, span: Span, mode: Mode, fileMs: Long?, still: Boolean): Overlay {
        // A still overlay takes the span as it is.
        val f = if (still) span else fitInFile(mode, span, o.startMs, o.inMs, o.speed, fileMs)
        val left = mode == Mode.LEFT
        return o.copy(
            startMs = f.startMs, durationMs = f.durationMs,
            inMs = if (left && !still) inAfterTrim(o.inMs, o.startMs, f.startMs, o.speed) else o.inMs,
            kf = if (left) rebase(o.kf, o.startMs, f.startMs) else o.kf,
        )
    }

    /**
     * Re-anchor a keyframe map after the clip's start moves from [oldStart] to [newStart]. Keys are
     * clip-local, so they shift by the opposite of the start's move.
     */
    fun rebase(kf: Map<String, List<Keyframe>>?, oldStart: Long, newStart: Long): Map<String, List<Keyframe>>? {
        if (kf.isNullOrEmpty()) return kf
        if (oldStart == newStart) return kf
        // An earlier start only shifts every key; a later one is left to [Kf.from].
        val shift = oldStart - newStart
        // The start moved earlier, so each key moves later by the same amount and stays at its
        // absolute time; e.g. a start moved from 3000 to 2500 turns key 0 into key 500.
        if (shift > 0) return kf.mapValues { (_, ks) -> ks.map { Keyframe(it.t + shift, it.v, it.e) } }
        // Called with the positive amount newStart - oldStart.
        return Kf.from(kf, -shift)
    }

    /** Where a copy lands: right after its source when it still ends within [editMs] (or [editMs] is
     * unset), else on the source's own start. */
    fun copyStart(startMs: Long, durationMs: Long, editMs: Long): Long {
        val after = startMs + durationMs
        // editMs of 0 or less means no limit. For example, start 1000, duration 2000 and editMs
        // 4000 give an end of 5000, which is past the limit, so the copy lands on 1000.
        return if (editMs > 0 && after + durationMs > editMs) startMs else after
    }
}
