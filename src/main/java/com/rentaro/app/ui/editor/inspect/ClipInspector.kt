package com.rentaro.app.ui.editor.inspect

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.positionChange
import kotlin.math.roundToInt

// Horizontal "drag a number to adjust" gesture: starting from the current value,
// each horizontal move (in dp, times [step]) is added and clamped to [min]..[max],
// and the result is reported snapped to a multiple of [step]. [cur] and [cb] are
// State refs so a long-lived pointerInput reads the latest value and callback.
private suspend fun AwaitPointerEventScope.scrub(
    step: Float,
    min: Float,
    max: Float,
    cur: State<Float>,
    cb: State<(Float) -> Unit>,
) {
    awaitFirstDown()
    // Read once per press; v stays unsnapped so moves under one step still add up.
    var v = cur.value
    while (true) {
        val event = awaitPointerEvent()
        val change = event.changes.firstOrNull() ?: break
        if (!change.pressed) break
        change.consume()
        val dx = change.positionChange().x
        // Pixels over density give dp: 30 px at density 3 is 10 dp, times a step of 0.5 adds 5.
        v = (v + dx / density * step).coerceIn(min, max)
        cb.value((v / step).roundToInt() * step)
    }
}

private suspend fun PointerInputScope.scrubGestures(
    step: Float,
    min: Float,
    max: Float,
    cur: State<Float>,
    cb: State<(Float) -> Unit>,
) {
    // Restarts scrub for each new press.
    awaitEachGesture { scrub(step, min, max, cur, cb) }
}
