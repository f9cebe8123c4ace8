package com.rentaro.app.ui.editor.inspect

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

// Press on a control point and drag it: [hit] picks the point index under the
// finger, [onStart] fires once when a point is grabbed, [onMove] gets each new
// position of the same pointer, and [onEnd] fires on release.
private suspend fun AwaitPointerEventScope.dragCurve(
    hit: (Offset) -> Int?,
    onStart: () -> Unit,
    onMove: (Int, Offset) -> Unit,
    onEnd: () -> Unit,
) {
    val down = awaitFirstDown(requireUnconsumed = false)
    // A press off every control returns unconsumed, leaving it to other handlers.
    val idx = hit(down.position) ?: return          // not on a control
    down.consume()
    onStart()
    var pid = down.id
    while (true) {
        val ev = awaitPointerEvent()
        // Follows only the pointer that grabbed the point; its loss or release ends the drag.
        val c = ev.changes.firstOrNull { it.id == pid }
        if (c == null || !c.pressed) break
        c.consume()
        onMove(idx, c.position)
    }
    onEnd()
}
