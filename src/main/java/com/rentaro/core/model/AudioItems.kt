/*
 * Computes time-varying volume for placed audio items and chooses a display row for them.
 * speechSpans maps word timings into merged output-time spans, duckDepthAt reads a 0–1 ducking
 * depth from those spans with eased ramps, and gainAt multiplies keyframed gain by fades and
 * ducking. duckDepthAt expects spans sorted and merged as speechSpans returns them.
 */
package com.rentaro.core.model

import kotlin.math.PI
import kotlin.math.roundToLong
import kotlin.math.sin

/**
 * Pure logic for free-placed audio items: speech spans, ducking, gain and row placement.
 */
object AudioItems {
    const val JOIN_MS = 700.0
    const val DUCK_DEFAULT = 0.25f
    const val ATTACK_MS = 180.0
    const val RELEASE_MS = 450.0

    fun speechSpans(words: List<TWord>, segs: List<EditSeg>): List<Pair<Double, Double>> {
        val raw = ArrayList<Pair<Double, Double>>()
        for (w in words) {
            if (w.endMs <= w.startMs) continue
            if (segs.isEmpty()) raw += w.startMs.toDouble() to w.endMs.toDouble()
            else raw += MainTrack.srcSpanToOut(segs, w.startMs.toDouble(), w.endMs.toDouble())
        }
        // Merging compares each span only with the last kept one, so spans must be in start order.
        if (raw.size > 1) raw.sortBy { it.first }
        val out = ArrayList<Pair<Double, Double>>()
        for (s in raw) {
            val last = out.lastOrNull()
            // Example: (0,1000) then (1500,2000) have a 500 ms gap, under 700, so they become
            // (0,2000).
            if (last != null && s.first - last.second < JOIN_MS) {
                out[out.size - 1] = last.first to maxOf(last.second, s.second)
            } else {
                out += s
            }
        }
        return out
    }

    private fun smooth(x: Double): Double = when {
        x <= 0 -> 0.0
        x >= 1 -> 1.0
        else -> x * x * (3 - 2 * x)
    }

    fun duckDepthAt(spans: List<Pair<Double, Double>>, outMs: Double): Double {
        var i = -1
        for (k in spans.indices) {
            // Picks the first span whose release tail is still running at outMs.
            if (spans[k].second + RELEASE_MS >= outMs) {
                i = k
                break
            }
        }
        if (i < 0) return 0.0
        val sp = spans[i]
        // Ramps in before the span starts. At 90 ms before the start this gives smooth(0.5)=0.5.
        if (outMs < sp.first) return smooth((outMs - (sp.first - ATTACK_MS)) / ATTACK_MS)
        if (outMs <= sp.second) return 1.0
        return smooth(1.0 - (outMs - sp.second) / RELEASE_MS)
    }

    fun gainAt(a: AudioItem, outMs: Double, speech: List<Pair<Double, Double>>?): Double {
        // Keyframe time is relative to the item's start.
        var f = Kf.at(a.kf?.get("gain"), (outMs - a.startMs).roundToLong(), a.gain).toDouble()
        val curve: (Double) -> Double = if (a.fadeCurve == "smooth") {
            { x -> sin(x * PI / 2) }
        } else {
            { x -> x }
        }

        if (a.inFadeMs > 0) {
            val t = (outMs - a.startMs) / a.inFadeMs
            f *= curve(t.coerceIn(0.0, 1.0))
        }
        if (a.outFadeMs > 0) {
            val t = (a.startMs + a.durationMs - outMs) / a.outFadeMs
            f *= curve(t.coerceIn(0.0, 1.0))
        }

        val duck = a.duck
        if (duck != null && !speech.isNullOrEmpty()) {
            val d = duckDepthAt(speech, outMs)
            // duck is the level left at full depth. With duck 0.25 and d=1 the gain is scaled by
            // 0.25.
            f *= (1 - (1 - duck) * d)
        }
        return f
    }

    fun freeRow(all: List<AudioItem>, startMs: Long, durationMs: Long, id: String? = null): Int {
        // Ranges are half-open, so touching items don't conflict. Passing id skips the item
        // itself.
        val conflicts = all.filter {
            it.id != id && it.startMs < startMs + durationMs && startMs < it.startMs + it.durationMs
        }
        val rows = conflicts.map { it.row }.toSet()
        var r = 0
        while (r in rows) r++
        return r
    }
}
