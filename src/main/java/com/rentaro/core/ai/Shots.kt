package com.rentaro.core.ai

/** Auto-shooter scene-change checks. tiny() downsamples an RGBA frame to a
 *  32² gray grid, diff() is the mean absolute grid delta (0..1), changed()
 *  requires a minimum delta well above the recent median, and facesChanged()
 *  compares face boxes between two shots. */

object Shots {
  const val SIDE = 32
  /** Absolute floor for the scene-change delta (mean |Δ| of the 32² grid). */
  const val MIN_DIFF = 0.13
  /** Δ must also clear this multiple of the recent median Δ. */
  const val OVER_RECENT = 3.0

  /** Downsample an RGBA frame (any size) to a [SIDE]² gray grid in 0..1 by
   *  sampling a 4×4 grid of points per cell and averaging them. */
  fun tiny(rgba: ByteArray, w: Int, h: Int): FloatArray {
    val out = FloatArray(SIDE * SIDE)
    val ss = 4                       // 4×4 supersample per cell
    for (cy in 0 until SIDE) for (cx in 0 until SIDE) {
      var sum = 0.0
      for (sy in 0 until ss) for (sx in 0 until ss) {
        // Sample points sit at cell centres of a 4×4 subgrid; for w = 640, cx = 0, sx = 0 gives
        // (0.125 × 640) / 32 = 2.5, so px = 2.
        val px = (((cx + (sx + 0.5) / ss) * w) / SIDE).toInt().coerceIn(0, w - 1)
        val py = (((cy + (sy + 0.5) / ss) * h) / SIDE).toInt().coerceIn(0, h - 1)
        // Four bytes per pixel, so rgba must hold at least w × h × 4 bytes.
        val i = (py * w + px) shl 2
        // luma (Rec.601)
        val r = rgba[i].toInt() and 0xFF; val g = rgba[i + 1].toInt() and 0xFF
        val b = rgba[i + 2].toInt() and 0xFF
        sum += 0.299 * r + 0.587 * g + 0.114 * b
      }
      // 16 samples averaged, then divided by 255 to land in 0..1.
      out[cy * SIDE + cx] = (sum / (ss * ss) / 255.0).toFloat()
    }
    return out
  }

  /** Mean absolute per-cell difference between two signatures (0..1). */
  fun diff(a: FloatArray, b: FloatArray): Double {
    var s = 0.0
    for (i in a.indices) s += kotlin.math.abs(a[i] - b[i])
    return s / a.size
  }

  /** The delta must clear the floor and be well above the recent median delta. */
  fun changed(delta: Double, recent: List<Double>): Boolean {
    // For an even count this picks the upper of the two middle values.
    val med = if (recent.isEmpty()) 0.0 else recent.sorted()[recent.size / 2]
    // With a median of 0.05 the delta must exceed 0.16; with no history only the 0.13 floor
    // applies.
    return delta > MIN_DIFF && delta > med * OVER_RECENT + 0.01
  }

  /** Greedy IoU match of previous faces against current ones: true when a
   *  matched face jumped, or when a face vanished while an unmatched face
   *  appeared. Empty lists count as unchanged. */
  fun facesChanged(prev: List<Faces.Face>, cur: List<Faces.Face>, w: Int, h: Int): Boolean {
    // Faces appearing from none, or all leaving, never count as a change.
    if (prev.isEmpty() || cur.isEmpty()) return false
    val pb = prev.map { Faces.box(it) }; val cb = cur.map { Faces.box(it) }
    val used = HashSet<Int>(); var vanished = false
    pb.forEachIndexed { i, p ->
      var best = -1; var iou = 0.0
      cb.forEachIndexed { j, c -> if (j !in used) {
        val v = LockTrack.iou(box(p), box(c)); if (v > iou) { iou = v; best = j } } }
      // A previous face with no match at IoU 0.25 or more is only flagged here; scanning continues
      // for jumps.
      if (best < 0 || iou < 0.25) vanished = true
      else { used.add(best); if (Faces.jumped(prev[i], cur[best], w, h)) return true }
    }
    if (vanished) for (j in cb.indices) if (j !in used) return true   // a face left and another one appeared
    return false
  }

  private fun box(b: DoubleArray) = LockTrack.Box(b[0], b[1], b[2], b[3])
}
