package com.rentaro.app.ui.editor.aitools.video

import androidx.compose.ui.geometry.Offset

import com.rentaro.render.edit.ClipFrame

/**
 * Function reference to the toPic(offset) mapping of [VideoAiOverlay],
 * turning a view offset into picture coordinates.
 */
internal class ToPicRef(private val sx: Float, private val sy: Float, private val frame: ClipFrame) :
    (Offset) -> Pair<Double, Double> {
    /**
     * Forwards to toPic. Note that the constructor takes sx and sy before the frame.
     */
    override fun invoke(off: Offset): Pair<Double, Double> = toPic(sx, sy, frame, off)
}
