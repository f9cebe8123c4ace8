/*
 * Runs a tap detector with an empty tap callback, so taps landing on the element using it do
 * nothing.
 */
package com.rentaro.app.ui.academy

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

// Swallow taps on the panel itself.
private object SpeedMenuTapHandler : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() = detectTapGestures(onTap = {})
}
