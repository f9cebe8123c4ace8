/*
 * Wraps toPic as a function object, so it can be passed wherever an (Offset) -> Pair<Double,
 * Double> is expected.
 */
package com.rentaro.app.ui.editor.aitools.video

import androidx.compose.ui.geometry.Offset

import com.rentaro.render.edit.ClipFrame

private class VideoAiToPic(
    private val sx: Float,
    private val sy: Float,
    private val frame: ClipFrame
) : (Offset) -> Pair<Double, Double> {
    override fun invoke(offset: Offset): Pair<Double, Double> = toPic(sx, sy, frame, offset)
}
