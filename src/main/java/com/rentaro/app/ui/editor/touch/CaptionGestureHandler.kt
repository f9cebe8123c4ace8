/*
 * Starts captionPressGesture once per pointer sequence and passes it the editor controller, the
 * touch state, the caption touch data, the density, the view and both pixel thresholds.
 */
package com.rentaro.app.ui.editor.touch

import android.view.View

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp

import com.rentaro.app.ui.editor.EditorController

/** Runs the caption gesture for every touch sequence, with thresholds of 6 dp and 14 dp converted to px. */
internal class CaptionGestureHandler(private val ctl: EditorController, private val ui: TouchUi, private val touch: CaptionTouch, private val density: Density, private val view: View) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // Converted with the pointer scope's own density when input handling begins.
        val tap = 6.dp.toPx()
        val longPress = 14.dp.toPx()
        // The qualified reference passes the constructor's Density, since an unqualified density
        // would resolve to the scope's Float property.
        awaitEachGesture { captionPressGesture(ctl, ui, touch, this@CaptionGestureHandler.density, longPress, view, tap) }
    }
}
