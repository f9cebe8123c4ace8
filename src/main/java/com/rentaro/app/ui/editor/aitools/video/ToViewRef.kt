package com.rentaro.app.ui.editor.aitools.video

import androidx.compose.ui.geometry.Offset

import com.rentaro.render.edit.ClipFrame

/**
 * Function reference to the toView(x, y) mapping of [VideoAiOverlay],
 * turning picture coordinates into a view offset.
 */
internal class ToViewRef(private val frame: ClipFrame, private val sx: Float, private val sy: Float) :
    (Double, Double) -> Offset {
    /**
     * Forwards to toView with the frame and the sx, sy scales fixed at construction.
     */
    override fun invoke(x: Double, y: Double): Offset = toView(frame, sx, sy, x, y)
}
