/*
 * In any mode but custom, a tap selects the first listed box that contains it. In custom mode, the
 * drag publishes its start and current view offsets through drag so a rectangle can be drawn. On
 * release, it turns the two corners into a normalized box clamped to 0..1 and submits it, or
 * clears drag when the box is too small.
 */
package com.rentaro.app.ui.editor.aitools.video

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.positionChange

import com.rentaro.app.ai.VideoAi
import com.rentaro.core.ai.LockTrack

import kotlin.math.max
import kotlin.math.min

/**
 * Pointer handler of [TrackPicker]: a tap picks a box, or in custom mode
 * a drag draws a new one.
 */
internal suspend fun androidx.compose.ui.input.pointer.AwaitPointerEventScope.trackPickDrag(
    toPic: (Offset) -> Pair<Double, Double>,
    ai: VideoAi,
    cur: State<VideoAi.TrackPick>,
    drag: MutableState<Pair<Offset, Offset>?>,
) {
            val down = awaitFirstDown()
            down.consume()
            // The mode is read once, at press time.
            if (cur.value.target != "custom") {
                // Tap picks the first box containing the point.
                val (nx, ny) = toPic(down.position)
                // When boxes overlap, the earliest in the list wins. A tap that hits no box does
                // nothing.
                cur.value.boxes.firstOrNull { b ->
                    nx >= b.x && nx <= b.x + b.w && ny >= b.y && ny <= b.y + b.h
                }?.let { ai.trackChoose(it) }
            } else {
                var acc = down.position
                // The preview starts as a zero-size rectangle at the press point.
                drag.value = down.position to acc
                while (true) {
                    val e = awaitPointerEvent()
                    val ch = e.changes.firstOrNull() ?: break
                    if (!ch.pressed) break
                    acc += ch.positionChange()
                    ch.consume()
                    drag.value = down.position to acc
                }
                val (ax, ay) = toPic(down.position)
                val (bx, by) = toPic(acc)
                // min and max let the user drag in any direction. For example, corners (0.7, 0.2)
                // and (0.3, 0.6) give l = 0.3, t = 0.2, w = 0.4, h = 0.4.
                val l = min(ax, bx).coerceIn(0.0, 1.0)
                val t = min(ay, by).coerceIn(0.0, 1.0)
                val r = max(ax, bx).coerceIn(0.0, 1.0)
                val bt = max(ay, by).coerceIn(0.0, 1.0)
                // Both sides must exceed 2% of the picture. After a successful submit, drag keeps
                // the last rectangle.
                if (r - l > 0.02 && bt - t > 0.02) {
                    ai.trackChoose(LockTrack.Box(l, t, r - l, bt - t))
                } else drag.value = null
            }
}
