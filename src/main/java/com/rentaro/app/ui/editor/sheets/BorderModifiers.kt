/*
 * Two Compose modifiers that paint decorations behind their content without changing layout size:
 * a faint bottom hairline, and a dashed rounded outline in a colour the caller passes in.
 */
package com.rentaro.app.ui.editor.sheets

import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import com.rentaro.app.ui.design.W

/** Draws a 1 dp hairline along the bottom edge. */
internal fun Modifier.hairBottom(): Modifier =
    drawBehind {
        val c = W.white(0.04f)
        val strokePx = 1.dp.toPx()
        // The rect starts strokePx above the bottom edge, so the line stays inside the bounds; for
        // example, at density 2 a 48 px tall box fills y from 46 to 48.
        drawRect(
            color = c,
            topLeft = Offset(0f, size.height - strokePx),
            size = Size(size.width, strokePx),
        )
    }

/**
 * Dashed outline border helper. Dash 4 / gap 3 dp, 1 dp stroke, 12 dp radius.
 */
internal fun Modifier.dashed(c: Color): Modifier =
    drawBehind {
        val strokePx = 1.dp.toPx()
        val radiusPx = 12.dp.toPx()
        // Dash and gap are converted to pixels on each draw, so they scale with density; phase 0
        // starts the path with a dash.
        val stroke = Stroke(
            width = strokePx,
            pathEffect = PathEffect.dashPathEffect(
                floatArrayOf(4.dp.toPx(), 3.dp.toPx()), 0f,
            ),
        )
        // The stroke is centred on the bounds, so half its width falls outside them.
        drawRoundRect(
            color = c,
            cornerRadius = CornerRadius(radiusPx, radiusPx),
            style = stroke,
        )
    }
