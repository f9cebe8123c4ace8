/*
 * Wraps toView as a function object that maps picture coordinates (u, v) back to a view Offset.
 */
package com.rentaro.app.ui.editor.aitools.video

import androidx.compose.ui.geometry.Offset

import com.rentaro.render.edit.ClipFrame

private class VideoAiToView(
    private val frame: ClipFrame,
    private val sx: Float,
    private val sy: Float
) : (Double, Double) -> Offset {
    override fun invoke(u: Double, v: Double): Offset = toView(frame, sx, sy, u, v)
}
