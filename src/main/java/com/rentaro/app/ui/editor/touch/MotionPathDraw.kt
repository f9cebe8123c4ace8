/*
 * Paints a keyframe route onto a Compose `DrawScope`. The route's points are joined into one
 * polyline and stroked twice, first wide translucent black and then a thin dashed amber line on
 * top. A diamond is then drawn at each key. All sizes are in dp units multiplied by the `dp`
 * factor the caller passes, and `here` is compared against each key's time.
 */
package com.rentaro.app.ui.editor.touch

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import com.rentaro.core.edit.KfMarks
import kotlin.math.abs

/**
 * Draws a motion path as a dashed line. Each key mark is a rotated square;
 * a key within 40 ms of the playhead is filled amber.
 */
object MotionPathDraw {
    private val LINE = Color(0xFFF59E0B).copy(alpha = 0.95f)
    private val AMBER = Color(0xFFF59E0B)
    private val ZINC900 = Color(0xFF18181B)
    const val REACH_DP = 10f

    fun draw(scope: DrawScope, route: KfMarks.Route, here: Long, dp: Float) {
        val path = Path()
        // The first point starts the path and each later point extends it; an empty route yields
        // an empty path.
        route.line.forEachIndexed { i, pt -> if (i == 0) path.moveTo(pt.x, pt.y) else path.lineTo(pt.x, pt.y) }
        // A wide low-alpha black stroke under the dashed line.
        scope.drawPath(path, Color.Black.copy(alpha = 0.55f), style = Stroke(width = 3.5f * dp, cap = StrokeCap.Round, join = StrokeJoin.Round))
        // Dashes are 5 dp on and 4 dp off, starting at phase 0.
        scope.drawPath(
            path, LINE,
            style = Stroke(
                width = 1.5f * dp, cap = StrokeCap.Round, join = StrokeJoin.Round,
                pathEffect = PathEffect.dashPathEffect(floatArrayOf(5f * dp, 4f * dp), 0f),
            ),
        )
        route.keys.forEach { pt ->
            val active = abs(here - pt.t) <= 40
            val halfSide = 7f * dp
            // Rotating 45° about the key point turns the axis-aligned 14 dp square into a diamond
            // centred on the point.
            scope.withTransform({ rotate(45f, pivot = Offset(pt.x, pt.y)) }) {
                val tl = Offset(pt.x - halfSide, pt.y - halfSide)
                val sz = Size(halfSide * 2, halfSide * 2)
                val corner = CornerRadius(2f * dp)
                drawRoundRect(if (active) AMBER else ZINC900, tl, sz, corner)
                val inset = 0.75f * dp
                // The outline is inset by half its 1.5 dp stroke width, so the stroke's outer edge
                // lies on the fill's edge. The result is an amber ring on a dark fill, or solid
                // amber when active.
                val tl2 = Offset(pt.x - halfSide + inset, pt.y - halfSide + inset)
                val sz2 = Size((halfSide - inset) * 2, (halfSide - inset) * 2)
                drawRoundRect(
                    AMBER, tl2, sz2, corner,
                    style = Stroke(width = 1.5f * dp),
                )
            }
        }
    }
}
