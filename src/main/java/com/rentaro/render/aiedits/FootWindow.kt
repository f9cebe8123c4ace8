package com.rentaro.render.aiedits

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import org.json.JSONObject

/** The crop window of the source footage over time, read from the render JSON. */
class FootWindow(
  private val fw: Double, private val fh: Double, private val outW: Int, private val outH: Int,
  private val holds: DoubleArray?, private val move: Double,
) {
  /** {dx,dy,dw,dh} UV of the crop window at source time [tSec] */
  fun at(tSec: Double): FloatArray {
    val ow = outW.toDouble(); val oh = outH.toDouble()
    // the source is scaled to cover the output
    val scale = maxOf(ow / fw, oh / fh)
    val srcW = fw * scale; val srcH = fh * scale
    val c = holds?.let { cropAt(it, move, tSec) }
    // follow the holds only along an axis with at least half a pixel of slack, else centre
    val ox = if (c != null && !(srcW - ow < 0.5)) -c[0] * srcW else (ow - srcW) / 2
    val oy = if (c != null && !(srcH - oh < 0.5)) -c[1] * srcH else (oh - srcH) / 2
    return floatArrayOf((-ox / srcW).toFloat(), (-oy / srcH).toFloat(), (ow / srcW).toFloat(), (oh / srcH).toFloat())
  }

  companion object {
    // relative aspect difference under which the footage counts as the output's shape
    private const val SAME = 0.005

    // how close the crop plan's aspect must be to the output's
    private const val SHAPE_MATCH = 0.01

    /** The window for a render JSON at [outW] x [outH]; null when the footage has no size, already has the output's shape,
     *  or the JSON can't be read */
    fun of(renderJson: String, outW: Int, outH: Int): FootWindow? {
      return try {
        val root = JSONObject(renderJson)
        val fp = root.optJSONObject("footage")
        val fw = fp?.optDouble("width", 0.0) ?: 0.0
        val fh = fp?.optDouble("height", 0.0) ?: 0.0
        val frame = outW.toDouble() / outH.coerceAtLeast(1)
        // SAME is relative: a 0.5600 footage aspect against a 0.5625 frame differs by about 0.44%
        // and yields null.
        if (!(fw > 0) || !(fh > 0) || outW <= 0 || outH <= 0 || abs(fw / fh - frame) / frame <= SAME) return null
        val crop = root.optJSONObject("plan")?.optJSONObject("crop")
          ?.takeIf { abs(it.optDouble("aspect", -1.0) - frame) < SHAPE_MATCH } // only a crop planned for this shape
        // four values per hold: from, to, x, y
        val hs = crop?.optJSONArray("holds")?.takeIf { it.length() > 0 }
          ?.let { ja -> DoubleArray(ja.length() * 4).also { ds ->
            for (i in 0 until ja.length()) {
              val item = ja.getJSONObject(i)
              val b = i * 4
              ds[b] = item.optDouble("from", 0.0)
              ds[b + 1] = item.optDouble("to", 0.0)
              ds[b + 2] = item.optDouble("x", 0.0)
              ds[b + 3] = item.optDouble("y", 0.0)
            } } }
        FootWindow(fw, fh, outW, outH, hs, crop?.optDouble("move", 0.8) ?: 0.8)
      } catch (_: Exception) { null }
    }

    // cosine ease-in-out over [0, 1]
    private fun ease(a: Double) = (1 - cos(PI * a.coerceIn(0.0, 1.0))) / 2

    /** Crop position at time [tSec]: the current hold's x/y, eased from the previous hold and toward the next one over [move] seconds
     *  centred on the hold boundaries */
    internal fun cropAt(hs: DoubleArray, move: Double, tSec: Double): DoubleArray {
      val n = hs.size / 4
      // This picks the first hold whose end is after tSec, so holds must be sorted by end. Times
      // past the last hold use the last one.
      var i = (0 until n).firstOrNull { tSec < hs[it * 4 + 1] } ?: (n - 1); i = maxOf(0, i)
      // cx and cy are the hold's from and to times, not coordinates.
      val b = i * 4; var cx = hs[b]; var cy = hs[b + 1]; val holdX = hs[b + 2]; val holdY = hs[b + 3]
      val pre = move / 2
      // The ease spans move seconds centred on a boundary: with move 0.8 and a boundary at 2.0 it
      // runs from 1.6 to 2.4, with e = 0.5 at 2.0.
      if (i > 0 && tSec < cx + pre) {
        val e = ease((tSec - (cx - pre)) / move)
        val p = (i - 1) * 4
        return doubleArrayOf(hs[p + 2] + (holdX - hs[p + 2]) * e, hs[p + 3] + (holdY - hs[p + 3]) * e)
      }
      // This meets the next hold's ease smoothly only when that hold starts where this one ends.
      if (i < n - 1 && tSec >= cy - pre) {
        val e = ease((tSec - (cy - pre)) / move)
        val nb = (i + 1) * 4
        return doubleArrayOf(holdX + (hs[nb + 2] - holdX) * e, holdY + (hs[nb + 3] - holdY) * e)
      }
      return doubleArrayOf(holdX, holdY)
    }
  }
}
