package com.rentaro.core.model

/**
 * The video frame grid: maps kept output spans onto whole frames and onto source frame times.
 *
 * A span is [ceil(out_a·fps/1000), ceil(out_b·fps/1000)) — whole frames; frame N sits at
 * N·1000/fps ms.
 */

object VideoGrid {

    /** One kept span: the index of the clip it lies in, its output frame interval [frameA, frameB),
     *  the source times it plays (srcStartUs, srcEndUs), and its output times. */
    data class Item(
        val clip: Int,
        val frameA: Long, val frameB: Long,
        /** The source times played, in microseconds. */
        val srcStartUs: Long, val srcEndUs: Long,
        val outA: Double, val outB: Double,
    ) {
        val frames: Long get() = frameB - frameA
    }

    /** The first frame index at or after `ms`, with a small tolerance so values just past a frame
     *  boundary through rounding do not count as the next frame. */
    fun frameAt(ms: Double, fps: Double): Long =
        kotlin.math.ceil(ms * fps / 1000.0 - 1e-6).toLong()

    fun frameUs(k: Long, fps: Double): Long = Math.round(k * 1_000_000.0 / fps)

    /** The timestamp of the last frame at or before `tUs` (with a 0.5 ms tolerance), or the first
     *  frame when every frame is later. */
    fun frameAtOrBefore(times: LongArray, tUs: Long): Long? {
        if (times.isEmpty()) return null
        // Widen by 500 µs so a frame stamped just after tUs still counts; e.g. times [0, 33333,
        // 66667] and tUs 66200 give 66667.
        val t = tUs + 500L
        if (times[0] > t) return times[0]
        var lo = 0; var hi = times.size - 1
        while (lo < hi) {
            // Rounding mid up keeps lo = mid from looping forever once hi = lo + 1.
            val mid = (lo + hi + 1) ushr 1
            if (times[mid] <= t) lo = mid else hi = mid - 1
        }
        return times[lo]
    }

    /** Plans one item per clip whose span covers at least one whole frame.
     *
     *  The source start is snapped to the clip's real frame timestamps when [frameTimesUs]
     *  provides them. */
    fun plan(
        clips: List<MainClip>,
        spans: Map<String, MainTrack.Span>,
        fps: Double,
        /// Source frame times for a clip, or null when unknown.
        frameTimesUs: (MainClip) -> LongArray?,
    ): List<Item> {
        val out = ArrayList<Item>()
        clips.forEachIndexed { ci, clip ->
            val span = spans[clip.id] ?: return@forEachIndexed
            if (span.outB <= span.outA) return@forEachIndexed
            val fA = frameAt(span.outA, fps)
            val fB = frameAt(span.outB, fps)
            if (fB <= fA) return@forEachIndexed
            val speed = MainTrack.clipSpeed(clip).toDouble()

            // Map the first output frame into source time; a curve clip maps 1:1 here.
            val rawS0 = Math.round((clip.inMs + (fA * 1000.0 / fps - span.outA) * (if (clip.curve != null) 1.0 else speed)) * 1000.0)
            val snapped = frameTimesUs(clip)?.let { frameAtOrBefore(it, rawS0) }
            val s0 = snapped ?: rawS0

            // The span's end.
            val s1Raw = frameUs(fB, fps)
            val s0Raw = frameUs(fA, fps)
            val s1 = if (clip.curve != null) {
                // A curve clip ends at outMs, shifted by however far snapping moved the start away
                // from inMs.
                clip.outMs * 1000L + (s0 - clip.inMs * 1000L)
            } else {
                // The output frame length in µs is scaled by speed: frames 30→60 at 30 fps span
                // 1,000,000 µs, so speed 2 plays 2,000,000 µs of source.
                s0 + Math.round((s1Raw - s0Raw) * speed)
            }
            out.add(Item(ci, fA, fB, s0, s1, span.outA, span.outB))
        }
        return out
    }

    /** Pairs of (output frame, source frame timestamp) for items on 1× clips without a curve. */
    fun sourceFrames(items: List<Item>, fps: Double, clips: List<MainClip>, frameTimesUs: (MainClip) -> LongArray): List<Pair<Long, Long>> = ArrayList<Pair<Long, Long>>().also { out ->
        for (item in items) {
            val clip = clips[item.clip]
            if (MainTrack.clipSpeed(clip).toDouble() != 1.0 || clip.curve != null) continue
            val times = frameTimesUs(clip)
            // indexOfFirst gives -1 when no time reaches srcStartUs; that index fails the range
            // check below, so the item adds nothing.
            var srcIndex = times.indexOfFirst { it >= item.srcStartUs }
            var outFrame = item.frameA
            var i = srcIndex
            // Stops at frameB or when source times run out, so an item can yield fewer pairs than
            // frames.
            while (outFrame < item.frameB && i in times.indices) {
                out.add(outFrame to times[i])
                outFrame += 1
                i += 1
            }
        }
    }

    /** The grid rate for a project: its fps when known, else 30. */
    fun fps(projectFps: Float): Double =
        if (projectFps > 1f) projectFps.toDouble() else 30.0
}
