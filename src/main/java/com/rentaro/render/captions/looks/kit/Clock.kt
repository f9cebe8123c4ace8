/*
 * Turns word timestamps into display spans that linger after their last word, then answers
 * per-frame questions about them. timeSpans and timeSpansOfIdLists look words up by id and pass
 * start/end pairs to timeSpansOf, which sorts spans by start and caps each tail at the next span's
 * start. spanIndexAt depends on that order, while spanPhase and wordPhase turn a time into
 * progress values.
 */
package com.rentaro.render.captions.looks.kit

import com.rentaro.render.captions.looks.contract.CleanWord

import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min

/**
 * Paragraph spans fade out over 0.07 s versus 0.25 s for captions; the other timings match.
 */
val PARAGRAPH_TIMES = ClockTimes(
    enterS = 0.13, exitS = 0.07,
    maxTailS = 1.2, minTailS = 0.3, gapS = 0.0,
)

val CAPTION_TIMES = ClockTimes(
    enterS = 0.13, exitS = 0.25,
    maxTailS = 1.2, minTailS = 0.3, gapS = 0.0,
)

/** Time a list of word-id groups into spans sorted by start; groups with no known words are dropped. */
fun timeSpans(
    groups: List<HasIds>,
    byId: Map<String, CleanWord>,
    times: ClockTimes,
): List<TimedSpan> = timeSpansOf(groups.map { it.ids }, { id -> byId[id]?.let { doubleArrayOf(it.start, it.end) } }, times)

/** Same as [timeSpans] for plain id-list groups. */
fun timeSpansOfIdLists(
    groups: List<List<String>>,
    byId: Map<String, CleanWord>,
    times: ClockTimes,
): List<TimedSpan> = timeSpansOf(groups, { id -> byId[id]?.let { doubleArrayOf(it.start, it.end) } }, times)

private fun timeSpansOf(
    groups: List<List<String>>,
    at: (String) -> DoubleArray?,
    times: ClockTimes,
): List<TimedSpan> {
    // Ids missing from the lookup are skipped; a group with none found is dropped, otherwise it
    // covers the earliest start to the latest end.
    val raw = groups.mapNotNull { group ->
        val stamps = group.mapNotNull { at(it) }.takeIf { it.isNotEmpty() } ?: return@mapNotNull null
        ClockRawSpan(group.toList(), stamps.minOf { it[0] }, stamps.maxOf { it[1] })
    }.sortedWith { a, b ->
        val by = a.start - b.start
        when {
            by > 0 -> 1
            by < 0 -> -1
            else -> 0
        }
    }

    return raw.mapIndexed { i, span ->
        val next = raw.getOrNull(i + 1)
        // Example with PARAGRAPH_TIMES: span 1.0–2.0 with the next start at 2.1 gives target 3.2,
        // close 2.1, clamped close 2.1 and leave 2.03.
        val tailTarget = span.end + times.maxTailS
        val close = next?.let { min(tailTarget, it.start - times.gapS) } ?: tailTarget
        // Keep at least the minimum tail (up to the next start) and the full enter time.
        val clampedClose = max(
            max(close, min(span.end + times.minTailS, next?.start ?: Double.POSITIVE_INFINITY)),
            span.start + times.enterS,
        )
        TimedSpan(
            ids = span.ids, start = span.start, end = span.end,
            open = span.start, close = clampedClose,
            leave = max(span.start, clampedClose - times.exitS),
        )
    }
}

/**
 * Index of the last span with open <= t, if t is still before that span's close; otherwise -1.
 */
fun spanIndexAt(spans: List<TimedSpanLike>, t: Double): Int {
    var lo = 0
    var hi = spans.size - 1
    var ans = -1
    while (lo <= hi) {
        // Binary search for the last span whose open is at or before t; it requires spans sorted
        // by open, as timeSpansOf returns them.
        val mid = (lo + hi) ushr 1
        if (spans[mid].open <= t) {
            ans = mid
            lo = mid + 1
        } else {
            hi = mid - 1
        }
    }
    if (ans < 0) return -1
    return if (t < spans[ans].close) ans else -1
}

fun spanPhase(span: TimedSpanLike, t: Double, enterS: Double): SpanPhase {
    val isLive = t >= span.open && t < span.close
    return SpanPhase(
        visible = isLive,
        enter = between(t, span.open, span.open + enterS),
        exit = between(t, span.leave, span.close),
        age = t - span.open,
        left = span.close - t,
    )
}

fun wordPhase(w: CleanWord, t: Double, enterS: Double): WordPhase = wordPhase(w.start, w.end, t, enterS)

fun wordPhase(start: Double, end: Double, t: Double, enterS: Double): WordPhase {
    val revealed = t >= start
    val enter = when {
        // A non-positive enterS makes entry jump from 0 to 1 at the word's start.
        enterS > 0.0 -> clamp((t - start) / enterS)
        t >= start -> 1.0
        else -> 0.0
    }
    // Zero-length or reversed words still count as speaking for 1 ms after their start.
    val isActive = t >= start && t < max(end, start + 0.001)
    return WordPhase(shown = revealed, enter = enter, speaking = isActive, age = t - start)
}

fun shownIds(ids: List<String>, byId: Map<String, CleanWord>, t: Double): List<String> =
    ids.filter { id -> byId[id]?.let { t >= it.start } ?: false }

/**
 * The 1e-6 nudge stops a product that rounding leaves just under a whole frame count from dropping
 * to the previous frame; non-positive fps returns t unchanged.
 */
fun frameTime(t: Double, fps: Double): Double =
    if (fps > 0.0) floor(t * fps + 1e-6) / fps else t
