package com.rentaro.core.edit

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToLong

/**
 * The scene-change detector.
 *
 * Frames are reduced to a coarse 64-bin RGB histogram; the detection itself is pure maths over
 * those histograms. Detection is adaptive (a spike against the neighbouring diffs), and each cut is
 * then snapped to the frame where the new shot starts.
 */
object ShotChanges {
  /**
   * Four levels per channel (top two bits each) gives 4 × 4 × 4 = 64 bins.
   */
  const val WIDTH = 64

  /** Presets: "Scenes" finds coarse changes, "Shots" finer ones. */
  val SCENE = Mode(threshold = 0.55, minGapMs = 2000)
  val SHOT = Mode(threshold = 0.42, minGapMs = 900)
  const val STEP_MS = 120L
  const val REFINE_STEP_MS = 16L
  const val REFINE_MS = 150L

  /** How aggressively the changes-finder cuts. */
  data class Mode(val threshold: Double, val minGapMs: Long)

  /** A time plus that frame's coarse colour histogram, as the detector consumes it. */
  class Frame(val ms: Double, val hist: FloatArray)

  /** A frame's RGB histogram, accumulating pixels; [done] normalises so hists are in [0,1]. */
  class Hist {
    val bins = FloatArray(WIDTH)
    private var n = 0
    fun add(r: Int, g: Int, b: Int) {
      // Red fills bits 4–5, green bits 2–3, blue bits 0–1; e.g. (255, 0, 128) → 3<<4 | 0 | 2 = bin
      // 50.
      bins[((r shr 6) shl 4) or ((g shr 6) shl 2) or (b shr 6)]++
      n++
    }
    fun done(): FloatArray {
      // Each bin becomes a share of the pixels, summing to 1; max(1, n) keeps an empty frame
      // all-zero instead of dividing by zero.
      for (i in bins.indices) bins[i] = (bins[i].toDouble() / max(1, n)).toFloat()
      return bins
    }
  }

  /** Histogram of [w]×[h] RGBA pixels (alpha ignored). */
  fun hist(rgba: ByteArray, w: Int, h: Int): FloatArray {
    val hist = Hist()
    for (p in 0 until w * h) {
      // RGBA has a 4-byte stride, so rgba must hold at least w × h × 4 bytes.
      val o = p shl 2
      hist.add(rgba[o].toInt() and 0xff, rgba[o + 1].toInt() and 0xff, rgba[o + 2].toInt() and 0xff)
    }
    return hist.done()
  }

  /** Sum of absolute histogram differences; range is [0, 2]. */
  fun diff(a: FloatArray, b: FloatArray): Double {
    var d = 0.0
    for (i in 0 until WIDTH) d += abs(a[i].toDouble() - b[i])
    return d
  }

  /**
   * Scene-change times from per-frame histograms ([hist] is parallel to [t], ascending). A frame is a
   * cut when its diff is above [threshold] and spikes well above the mean diff of the two frames on
   * either side. A cut closer than [minGapMs] to the previous one is dropped.
   */
  fun sceneCuts(t: List<Long>, hist: List<FloatArray>, threshold: Double = 0.42, minGapMs: Long = 900): List<Long> {
    val d = DoubleArray(t.size)
    // Halving maps the diff into [0, 1]; d[0] stays 0 because the first frame has no predecessor.
    for (i in 1 until t.size) d[i] = diff(hist[i], hist[i - 1]) / 2.0
    // Neighbours past either end count as 0, lowering the local mean near the edges.
    val ds = { i: Int -> if (i < 0 || i >= d.size) 0.0 else d[i] }
    val cuts = mutableListOf<Long>()
    for (i in 1 until t.size) {
      // With neighbours at 0.05, a spike must exceed 0.05 × 2.2 + 0.05 = 0.16, as well as the
      // threshold.
      val promin = (ds(i - 2) + ds(i - 1) + ds(i + 1) + ds(i + 2)) / 4
      if (d[i] > threshold && d[i] > promin * 2.2 + 0.05) {
        // The cut goes midway between the two samples, e.g. 240 and 360 → 300.
        val at = ((t[i - 1] + t[i]) / 2.0).roundToLong()
        // The gap is measured from the last kept cut, so the first of a close pair wins.
        if (cuts.isEmpty() || at - cuts.last() >= minGapMs) cuts.add(at)
      }
    }
    return cuts
  }

  /** Even sample of a window inc. both ends at [stepMs]. */
  fun sampleTimes(fromMs: Long, toMs: Long, stepMs: Long): List<Long> {
    val out = mutableListOf<Long>()
    var m = fromMs
    while (m < toMs + max(1L, stepMs)) {
      out.add(min(m, toMs))
      // A zero or negative step still advances by 1, so the loop always ends.
      m += max(1L, stepMs)
    }
    return out
  }

  /** Index of the frame at or just before [t], by binary search. */
  fun frameAt(frames: List<Frame>, t: Double): Int {
    var lo = 0
    var hi = frames.size - 1
    if (hi < 0) return -1
    // Times before the first frame map to frame 0, so -1 means only an empty list.
    if (t < frames[0].ms) return 0
    while (lo < hi) {
      // Rounding mid up guarantees lo = mid makes progress; this needs frames sorted by ms.
      val mid = (lo + hi + 1) / 2
      if (frames[mid].ms <= t) lo = mid else hi = mid - 1
    }
    return lo
  }

  /**
   * Cut times more than 300 ms inside (inMs, outMs): every change in the trimmed span, snapped to the
   * new shot's first frame.
   */
  fun find(frames: List<Frame>, inMs: Long, outMs: Long, mode: Mode): List<Long> {
    if (frames.isEmpty()) return emptyList()
    val RESOLVE = 40L // sampling stops this far short of the out point
    val rawLast = outMs - RESOLVE
    val raw = sampleTimes(inMs, rawLast, STEP_MS)
    // Samples between frames reuse the earlier frame's histogram, giving a diff of 0.
    val hists = raw.map { t -> frames[frameAt(frames, t.toDouble())].hist }
    val rawCuts = sceneCuts(raw, hists, mode.threshold, mode.minGapMs)
    val low = inMs + 300
    val high = outMs - 300
    // Refinement looks ±150 ms around the cut, clamped to [inMs, rawLast].
    return rawCuts.filter { it > low && it < high }.map { refine(frames, it, max(inMs, it - REFINE_MS), min(rawLast, it + REFINE_MS)) }
  }

  /** The first frame of the new shot near a detected cut, found by scanning a finer window. */
  fun refine(frames: List<Frame>, t: Long, fromMs: Long, toMs: Long): Long {
    // Starting below any diff means the first real pair is taken; with none, t is returned
    // unchanged.
    var peak = -1.0
    var at = t.toDouble()
    var prev: Frame? = null
    for (m in sampleTimes(fromMs, toMs, REFINE_STEP_MS)) {
      val cur = frames[frameAt(frames, m.toDouble())]
      // 16 ms sampling can hit the same frame twice; such repeats are skipped rather than scored
      // as 0.
      if (prev != null && cur.ms > prev.ms) {
        val d = diff(cur.hist, prev.hist)
        if (d > peak) {
          peak = d
          // The later frame of the largest jump is taken as the start of the new shot.
          at = cur.ms
        }
      }
      if (prev == null || cur.ms > prev.ms) prev = cur
    }
    return at.roundToLong()
  }
}
