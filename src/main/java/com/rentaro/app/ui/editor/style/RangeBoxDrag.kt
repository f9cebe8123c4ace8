package com.rentaro.app.ui.editor.style

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.State
import androidx.compose.ui.unit.dp

/**
 * Horizontal-drag-to-scrub for a RangeBox.
 *
 * Direction is locked from the first moves: a clearly-horizontal intent
 * drags the value; a clearly-vertical one is released without consuming,
 * leaving it to the scroll parent. A stationary touch is handled as a tap.
 */
internal suspend fun androidx.compose.ui.input.pointer.AwaitPointerEventScope.rangeBoxDrag(
    cb: State<(Float) -> Unit>,
    min: Float,
    max: Float,
    step: Float,
    w: MutableIntState,
    done: State<() -> Unit>,
) {
    val down = awaitFirstDown(requireUnconsumed = false)
    val start = down.position
    var dragged = false
    var released = false
    var lastX = start.x
    while (true) {
        val event = awaitPointerEvent()
        val change = event.changes.firstOrNull { it.id == down.id } ?: break
        if (!change.pressed) break
        val delta = change.position - start
        if (!dragged) {
            // Horizontal locks at 6dp only when it outweighs vertical; vertical releases only past
            // 8dp, so a small diagonal wobble stays undecided.
            if (kotlin.math.abs(delta.x) >= 6.dp.toPx() &&
                kotlin.math.abs(delta.x) > kotlin.math.abs(delta.y)
            ) {
                dragged = true
            } else if (kotlin.math.abs(delta.y) > 8.dp.toPx()) {
                released = true // vertical would-be scroll
                break
            }
        }
        if (dragged) {
            // Consuming keeps the scroll parent from also scrolling once horizontal is locked.
            change.consume()
            lastX = change.position.x
            cb.value(rangeBoxValueAt(min, max, step, w, lastX))
        }
    }
    // Without a drag, lastX is still the down position, so a tap sets the value there.
    if (!released && !dragged) {
        // A stationary touch is a tap: set the value at the touched position.
        cb.value(rangeBoxValueAt(min, max, step, w, lastX))
    }
    // Runs on every exit, including a vertical release.
    done.value()
}
