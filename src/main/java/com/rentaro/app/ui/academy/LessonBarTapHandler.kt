/*
 * Detects taps with an empty callback, so a tap on the element using this handler triggers no
 * action.
 */
package com.rentaro.app.ui.academy

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

// Consume taps on the control row.
private object LessonBarTapHandler : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() =
        detectTapGestures(onTap = {})
}
