package com.rentaro.core.align

import com.rentaro.core.model.Script
import com.rentaro.core.model.TWord

/**
 * Window and splice planning for word realignment: windows are derived from
 * time spans, merged, matched to the words they overlap, and the aligned
 * timing is spliced back into the full word list.
 */
object RealignPlan {

  data class MsRange(val t0: Long, val t1: Long)
  data class Region(val range: MsRange, val words: List<TWord>)
  /** timing entry for splice (start/endMs + per-word low-confidence flag). */
  data class Timed(val startMs: Long, val endMs: Long, val lowConfidence: Boolean)

  /** Rounds half up, like JS Math.round. */
  private fun jsRound(x: Double): Long = Math.floor(x + 0.5).toLong()

  /**
   * Drops empty ranges, widens each range to at least [minWindowMs], pads it by
   * [padMs] clamped to 0..[totalMs], sorts by start and merges ranges whose gap
   * is at most [mergeGapMs].
   */
  fun mergeRanges(
    ranges: List<MsRange>,
    totalMs: Long,
    minWindowMs: Long = 10000,
    padMs: Long = 1000,
    mergeGapMs: Long = 2000,
  ): List<MsRange> {
    val padded = ranges.filter { it.t1 > it.t0 }.map { w ->
      var t0 = w.t0.toDouble()
      var t1 = w.t1.toDouble()
      // Widening is split evenly around the range, e.g. 4000..6000 grows to 0..10000, then padding
      // and clamping give 0..11000.
      if (t1 - t0 < minWindowMs) {
        val grow = (minWindowMs - (t1 - t0)) / 2.0
        t0 -= grow
        t1 += grow
      }
      // Clamping can leave t0 >= t1 for a range past totalMs; the following filter drops it.
      MsRange(
        maxOf(0L, jsRound(t0 - padMs)),
        minOf(totalMs, jsRound(t1 + padMs)),
      )
    }.filter { it.t1 > it.t0 }.sortedBy { it.t0 }
    val merged = mutableListOf<MsRange>()
    for (w in padded) {
      val last = merged.lastOrNull()
      // Sorting by t0 means only the last merged range can touch w; overlaps give a negative gap
      // and merge too, and maxOf keeps a contained range from shrinking the merged end.
      if (last != null && w.t0 - last.t1 <= mergeGapMs) {
        merged[merged.size - 1] = last.copy(t1 = maxOf(last.t1, w.t1))
      } else {
        merged.add(w)
      }
    }
    return merged
  }

  /**
   * For each merged range, collects the words overlapping it; ranges without
   * any overlapping word are skipped. Regions keep the merged order.
   */
  fun regions(
    spans: List<MsRange>,
    words: List<TWord>,
    totalMs: Long,
  ): List<Region> = mergeRanges(spans, totalMs).map { rr ->
    val wordsIn = words.filter { w -> w.startMs < rr.t1 && w.endMs > rr.t0 }
    // Overlap is strict, so a word ending exactly at t0 is excluded, and a word spanning two
    // regions appears in both.
    Region(rr, wordsIn)
  }.filter { it.words.isNotEmpty() }

  /**
   * Applies aligned timing to the full words, sorts by startMs and enforces
   * no-overlap. `timing` is a map wordId -> Timed; a word id absent from
   * `timing` is left untouched.
   */
  fun splice(words: List<TWord>, timing: Map<String, Timed>): List<TWord> {
    val out = words.map { w ->
      val t = timing[w.id] ?: return@map w
      w.copy(startMs = t.startMs, endMs = t.endMs, unverified = t.lowConfidence)
    }.sortedBy { it.startMs }.toMutableList()
    // This must run after the sort, because each word is only compared with its list predecessor.
    enforceNoOverlap(out)
    return out
  }

  /** True when at least 30% of the caption's words carry the `unverified` flag. */
  fun unverifiedCaption(words: List<TWord>): Boolean =
    if (words.isEmpty()) {
      false
    } else {
      words.count { it.unverified }.toDouble() / words.size >= 0.3
    }

  /**
   * Auto-realign trigger after transcription: realign when the script is
   * native or no translation is applied. Pure policy, no Android deps.
   */
  fun autoRealignAfterTranscription(script: Script, translated: Boolean): Boolean =
    script == Script.NATIVE || !translated

  /** Pushes startMs forward past the previous word and guards endMs <= startMs. */
  fun enforceNoOverlap(words: MutableList<TWord>) {
    for (i in 1 until words.size) {
      var w = words[i]
      // Fixes cascade because words[i] is written back before i + 1 reads it. For example, a
      // previous end of 1500 and a word at 1200..1400 give 1500..1560.
      if (w.startMs < words[i - 1].endMs) w = w.copy(startMs = words[i - 1].endMs)
      if (w.endMs <= w.startMs) w = w.copy(endMs = w.startMs + 60)
      if (w !== words[i]) words[i] = w
    }
  }
}
