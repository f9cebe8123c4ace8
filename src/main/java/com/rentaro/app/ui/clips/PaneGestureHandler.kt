/*
 * Lets the user move or resize panes whose boxes are fractions of the view size. A press is
 * hit-tested from the last pane to the first. Each later drag event rebuilds the chosen pane from
 * its state at the press and writes a new list to the shared state.
 */
package com.rentaro.app.ui.clips

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import com.rentaro.core.clips.FrameBoxes
import com.rentaro.core.clips.Pane

private class PaneGestureHandler(
  private val wPx: Float,
  private val hPx: Float,
  private val outPx: Float,
  private val handlePx: Float,
  private val panes: MutableState<List<Pane>?>,
) : PointerInputEventHandler {
  override suspend fun PointerInputScope.invoke() = awaitEachGesture {
    val down = awaitFirstDown(requireUnconsumed = false)
    val cur = panes.value ?: return@awaitEachGesture
    var idx = -1
    var resize = false
    // 위에 그려진 패널부터 검사: 오른쪽 아래 핸들은 크기 조절, 패널 안쪽은 이동
    for (i in cur.indices.reversed()) {
      val q = cur[i]
      // Fractions times view pixels: x 0.25 and w 0.5 on a 400 px width give a right edge of 300.
      val right = ((q.x + q.w) * wPx).toFloat()
      val bottom = ((q.y + q.h) * hPx).toFloat()
      val p = down.position
      when {
        // The handle is a handlePx square ending outPx past the corner, tested before the body so
        // it wins where they overlap.
        p.x <= right + outPx &&
          p.x >= right + outPx - handlePx &&
          p.y <= bottom + outPx &&
          p.y >= bottom + outPx - handlePx -> {
          idx = i; resize = true; break
        }
        p.x >= (q.x * wPx).toFloat() && p.x <= right && p.y >= (q.y * hPx).toFloat() && p.y <= bottom -> {
          idx = i; break
        }
      }
    }
    if (idx < 0) return@awaitEachGesture
    down.consume()
    val orig = cur[idx]
    while (true) {
      val event = awaitPointerEvent()
      // A lifted or missing pointer ends the drag.
      val change = event.changes.firstOrNull { it.id == down.id } ?: return@awaitEachGesture
      if (!change.pressed) return@awaitEachGesture
      change.consume()
      // Offsets count from the press, so each event rebuilds from orig rather than adding up.
      val dx = ((change.position.x - down.position.x) / wPx).toDouble()
      val dy = ((change.position.y - down.position.y) / hPx).toDouble()
      val latest = panes.value
      val next = latest?.mapIndexed { i, p ->
        if (i != idx) p else if (resize) FrameBoxes.resizeBox(orig, orig.w + dx) else FrameBoxes.moveBox(orig, dx, dy)
      }
      panes.value = next
    }
  }
}
