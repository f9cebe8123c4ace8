package com.rentaro.app.ui.editor.aitools

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.drawscope.DrawScope
import com.rentaro.app.ui.design.W

/** Draws the edit's markers (the marked beats, in edit ms) as amber ticks across the timeline's
 *  ruler; [vx] is the screen x of [scrollMs], and markers outside [viewStart]..[viewEnd] are skipped. */
fun drawMarkers(
    scope: DrawScope, markers: List<Long>, scrollMs: Long, vx: Float, pxPerMs: Float, scale: Float,
    viewStart: Long, viewEnd: Long,
) {
    for (ms in markers) {
        if (ms < viewStart || ms > viewEnd) continue
        val x = vx + (ms - scrollMs) * pxPerMs
        scope.drawLine(W.amber400, Offset(x, 0f), Offset(x, 20f * scale), strokeWidth = 1.5f * scale)
    }
}
