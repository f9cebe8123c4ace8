package com.rentaro.core.edit

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sign

/** The strip's hold/move timing + auto-edge scroll, testable without touching UI. */
object StripGestures {
  /** A short drag from a selected clip scrubs the playhead. */
  const val QUICK_SWIPE_MS: Long = 250
  /** A deliberate hold arms moving the selected clip earlier/later in time. */
  const val LONG_PRESS_MS: Long = 500
  /** Snap distance in px. */
  const val SNAP_PX: Double = 8.0

  enum class Press { WAIT, SCRUB, MOVE }

  /**
   * Movement under the slop waits however long it is held; past it, the elapsed time picks scrub
   * or move.
   */
  fun selectedPress(elapsedMs: Long, distPx: Float, slopPx: Float): Press = when {
    distPx < slopPx -> Press.WAIT
    elapsedMs < QUICK_SWIPE_MS -> Press.SCRUB
    else -> Press.MOVE
  }

  fun heldForTools(elapsedMs: Long): Boolean = elapsedMs >= LONG_PRESS_MS

  /** Tap a selected clip to deselect it; tap another to add it. */
  fun toggle(cur: Set<Int>, i: Int): Set<Int> = if (i in cur) cur - i else cur + i

  /** Signed scroll speed (px/frame; +fwd/-back) from the dragged clip's screen X vs the fixed
   *  timeline edges. */
  fun autoSpeed(x: Float, startX: Float, width: Float, dp: Float): Float {
    // The edge zone is 48 dp, capped at a sixth of the width; e.g. dp = 2, width = 480 → 80 px.
    val edge = min(48f * dp, width / 6f)
    if (edge <= 0f) return 0f
    val raw = when {
      // The clip must have moved 4 dp toward that edge since the drag began, so a drag starting
      // inside the zone doesn't scroll.
      x > width - edge && x > startX + 4f * dp -> (x - (width - edge)) / edge
      x < edge && x < startX - 4f * dp -> -((edge - x) / edge)
      else -> 0f
    }
    if (raw == 0f) return 0f
    // Zone depth is capped at 1, then scaled to 2–14 dp per frame; halfway in → 7 × dp.
    return sign(raw) * max(2f, (min(1f, abs(raw)) * 14f).roundToInt().toFloat()) * dp
  }

  /** A selected clip passing the cut in its direction of travel stops on the cut, not over it. */
  fun stopAtCut(before: Long, at: Long, cut: Long?, right: Boolean): Long? {
    if (cut == null) return null
    // The comparisons are strict, so starting or landing exactly on the cut isn't a crossing.
    val crossed = if (right) before < cut && at > cut else before > cut && at < cut
    return if (crossed) cut else null
  }

  /** Right-trim snap: if the trimmed clip's end lands within [snapPx] of the playhead, the trim
   *  delta is set so its end coincides with the playhead; otherwise [dOutMs] is kept. */
  fun snapEnd(outB: Double, dOutMs: Double, playheadMs: Double, pxPerMs: Double, snapPx: Double): Double {
    val endMs = outB + dOutMs
    // Distance is judged in px, so it tracks zoom; 4 ms off at 0.5 px/ms = 2 px, which snaps.
    return if (abs(endMs - playheadMs) * pxPerMs < snapPx) playheadMs - outB else dOutMs
  }

  /** In a linked trim the next clip shifts by the span (in px) the trim shrank since the start;
   *  growing the trim shifts nothing. */
  fun trimShiftPx(outBAtStart: Double, outBNow: Double, pxPerMs: Double): Double =
    max(0.0, outBAtStart - outBNow) * pxPerMs
}
