package com.rentaro.app.ui.editor.touch

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Fill
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.drawscope.withTransform

/**
 * Draw a Lucide icon (24-unit viewBox) into a square of [size] px at [topLeft].
 * [fill] is the flat body paint, [stroke] the outline width.
 */
fun DrawScope.drawLucide(
    name: String,
    topLeft: Offset,
    size: Float,
    color: Color,
    fill: Color? = null,
    stroke: Float = 2f,
    turn: Float = 0f,   // rotate this many degrees about the icon's centre
) {
    // Example: size 48 gives k = 2, so the 24-unit viewBox spans 48 px.
    val k = size / 24f
    translate(topLeft.x, topLeft.y) {
        // Rotate about the square's centre (size/2), then scale the 24-unit viewBox to the square.
        // turn==0 is the identity.
        val c = Offset(size / 2f, size / 2f)
        withTransform({ rotate(turn, c) }) {
            // Scaling inside the rotation keeps the pivot in px. Stroke width is in viewBox units,
            // so width 2 at k = 2 draws 4 px.
            withTransform({ scale(k, k, Offset.Zero) }) {
                for (p in DrawIcons.paths(name)) {
                    // Fill goes first so the outline stays on top.
                    if (fill != null) drawPath(p, fill, style = Fill)
                    drawPath(p, color, style = Stroke(width = stroke, cap = StrokeCap.Round, join = StrokeJoin.Round))
                }
            }
        }
    }
}
