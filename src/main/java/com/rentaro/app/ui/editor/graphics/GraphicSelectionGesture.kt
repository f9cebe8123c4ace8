package com.rentaro.app.ui.editor.graphics

import android.view.View
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.unit.dp
import com.rentaro.app.ui.editor.EditorController

/**
 * Select / move / drop for the sticker under the finger. Each gesture is
 * handled by [awaitSelectionGesture] with an 8 dp touch slop.
 */
internal fun graphicSelectionGesture(
    ge: GraphicsEditor,
    ctl: EditorController,
    fw: Float,
    fh: Float,
    knobUp: Float,
    hostView: View,
    winAt: MutableState<Offset>,
    lastTap: MutableState<Long>,
    snapX: MutableState<Float?>,
    snapY: MutableState<Float?>,
): PointerInputEventHandler = PointerInputEventHandler {
    // Converted with this pointer scope's density once, then reused for every gesture.
    val slopPx = 8.dp.toPx()
    // Each round waits for all pointers to lift. Only the passed MutableStates, such as lastTap
    // and the snap offsets, carry over to the next gesture.
    awaitEachGesture { graphicSelectionPress(ge, ctl, slopPx, knobUp, fw, fh, hostView, winAt, lastTap, snapX, snapY) }
}
