package com.rentaro.app.ui.editor.shell

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerInputEventHandler

/** Pointer handler of the timeline strip: runs [gesture] once for every gesture. */
internal fun timelineStripPointerHandler(
    gesture: suspend AwaitPointerEventScope.() -> Unit
): PointerInputEventHandler = PointerInputEventHandler {
    // After each run, awaitEachGesture waits for every pointer to lift before starting gesture
    // again.
    awaitEachGesture(gesture)
}
