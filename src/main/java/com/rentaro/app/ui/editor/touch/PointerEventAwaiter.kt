/*
 * Wraps awaitPointerEvent in a callable object, so a caller suspends until the given scope
 * delivers the next pointer event.
 */
package com.rentaro.app.ui.editor.touch

import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEvent

/** Waits for the next pointer event. */
internal object PointerEventAwaiter {
    suspend operator fun invoke(scope: AwaitPointerEventScope): PointerEvent = scope.awaitPointerEvent()
}
