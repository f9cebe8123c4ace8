package com.rentaro.app.ui.editor.inspect

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.unit.dp
import kotlin.math.abs
import kotlin.math.hypot

/** Curve-box pointer loop: tap adds a control point, drag moves one, double-tap deletes an interior one. */
internal suspend fun AwaitPointerEventScope.curveBoxGesture(
    lastTap: LongArray,
    cur: State<List<List<Float>>>,
    cb: State<(List<List<Float>>) -> Unit>,
) {
    val down = awaitFirstDown()
    val w = size.width.toFloat()
    // Both axes are divided by width, so the box is treated as square; y is flipped so the bottom
    // edge is 0.
    val radius = 13.dp.toPx() / w
    fun norm(pos: Offset): List<Float> =
        listOf((pos.x / w).coerceIn(0f, 1f), (1f - pos.y / w).coerceIn(0f, 1f))
    val dn = norm(down.position)
    val hit = cur.value.indexOfFirst { p ->
        val dx = p[0] - dn[0]; val dy = p[1] - dn[1]
        hypot(dx.toDouble(), dy.toDouble()).toFloat() < radius * 1.6f
    }
    // lastTap holds the previous tap's time in ms and the index it hit, or -1 for empty space.
    val now = System.currentTimeMillis()
    // delete: double-tap on an interior existing point
    if (hit >= 0 && lastTap[1] == hit.toLong() && now - lastTap[0] < 350L &&
        hit > 0 && hit < cur.value.size - 1
    ) {
        cb.value(cur.value.filterIndexed { i, _ -> i != hit })
        // Clearing the index stops a third quick tap from deleting again.
        lastTap[1] = -1L; return
    }
    lastTap[0] = now; lastTap[1] = hit.toLong()
    var moved = false
    var drag: List<List<Float>> = cur.value // live, local drag state
    // Vertical travel past 10dp before anything moved leaves an empty-space touch
    // to the scrolling parent.
    val disambig = 10.dp.toPx()
    var sx = 0f
    var sy = 0f
    var ch = awaitPointerEvent()
    while (true) {
        val c = ch.changes.firstOrNull()
        if (c == null || !c.pressed) break
        val d = c.positionChange()
        sx += d.x
        sy += d.y
        if (hit < 0) {
            // a near-vertical stroke is the sheet wanting to scroll, not a curve point being added
            if (abs(sy) > disambig && !moved) return
            ch = awaitPointerEvent(); continue
        } else if (!moved && hypot(sx.toDouble(), sy.toDouble()).toFloat() < 3.dp.toPx()) {
            ch = awaitPointerEvent(); continue
        }
        c.consume(); val np = norm(c.position)
        // drag moves it; x stays between the neighbouring points
        val minX = if (hit > 0) drag[hit - 1][0] + 0.01f else 0f
        val maxX = if (hit < drag.size - 1) drag[hit + 1][0] - 0.01f else 1f
        val nx = when {
            hit == 0 -> 0f.coerceAtLeast(np[0].coerceIn(0f, maxX))
            hit == drag.size - 1 -> np[0].coerceIn(minX, 1f)
            else -> np[0].coerceIn(minX, maxX)
        }
        val nd = drag.toMutableList(); nd[hit] = listOf(nx, np[1]); drag = nd
        cb.value(drag) // write-through
        moved = true
        ch = awaitPointerEvent()
    }
    // a genuine tap in empty space ADDS a point at that (x, y)
    if (hit < 0 && !moved) {
        // Re-sorting by x keeps the points ordered for the neighbour limits above.
        cb.value((cur.value + listOf(dn)).sortedBy { it[0] })
    }
}
