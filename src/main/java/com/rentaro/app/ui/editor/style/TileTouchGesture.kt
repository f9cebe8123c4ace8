package com.rentaro.app.ui.editor.style

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.jvm.internal.Ref

/** Marks a tile as touched once the finger has rested on it for a
 *  moment, and clears the mark 2.5 s after the finger lifts.
 *
 *  This wraps nothing: it only watches the gesture from the outside
 *  ([PointerEventPass.Final] runs after the tile's own handlers), so
 *  the scroll still scrolls and the tap still selects. Moving past the
 *  touch slop, or a consumed movement, cancels the pending mark. */
private suspend fun androidx.compose.ui.input.pointer.AwaitPointerEventScope.tileTouchGesture(
    stop: Ref.ObjectRef<Job?>,
    coroutineScope: CoroutineScope,
    touched: androidx.compose.runtime.MutableState<Boolean>,
) {
    // requireUnconsumed = false, so a down already consumed by the tile's own handlers still
    // starts the watch.
    val down = awaitFirstDown(requireUnconsumed = false)
    // A new touch cancels the pending clear, so the mark stays on across repeated touches.
    stop.element?.cancel()
    // Only a resting finger counts; a quick tap ends before the delay.
    val start = coroutineScope.launch {
        delay(150)
        touched.value = true
    }
    while (true) {
        val ev = awaitPointerEvent(pass = PointerEventPass.Final)
        // If the first pointer is missing from an event, the gesture ends as if lifted.
        val change = ev.changes.firstOrNull { it.id == down.id } ?: break
        val moved = (change.position - down.position).getDistance() >
            viewConfiguration.touchSlop ||
            (change.isConsumed && change.position != change.previousPosition)
        if (moved) start.cancel()
        if (!change.pressed) break
    }
    // Lifting before 150 ms cancels the pending mark, so a quick tap never sets it.
    start.cancel()
    // Kept in stop so the next down can cancel this clear.
    stop.element = coroutineScope.launch {
        delay(2_500)
        touched.value = false
    }
}
