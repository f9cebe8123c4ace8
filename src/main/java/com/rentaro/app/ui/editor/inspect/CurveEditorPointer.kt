package com.rentaro.app.ui.editor.inspect

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.unit.dp
import kotlin.math.hypot
import kotlin.math.log2
import kotlin.math.pow
import kotlin.math.roundToInt

/** Curve editor pointer handling: tapping an empty area adds a point at the (time, gain) position;
 *  dragging a point moves it (endpoints keep their time); double-tapping an interior point deletes it. */
internal suspend fun AwaitPointerEventScope.curveEditorPointer(
    lastTap: LongArray,
    curRef: androidx.compose.runtime.State<List<List<Float>>>,
    onRef: androidx.compose.runtime.State<(List<List<Float>>) -> Unit>,
) {
    val down = awaitFirstDown()
    // Padding scales with width at 10/260, so a 260 px wide editor gets 10 px on every side.
    val padPx = size.width * 10f / 260f
    val w = size.width.toFloat(); val h = size.height.toFloat()
    // The bounds are symmetric around zero, so gain 1.0 sits exactly midway vertically.
    val lo = log2(0.1); val hi = log2(10.0)
    fun px(t: Float) = padPx + t * (w - 2 * padPx)
    fun py(g: Double): Float {
        return h - padPx - ((log2(g) - lo) / (hi - lo) * (h - 2 * padPx)).toFloat()
    }
    // The first point within 18dp of the press wins; -1 means empty area.
    val idx = curRef.value.indexOfFirst { p ->
        hypot(px(p[0]) - down.position.x, py(p[1].toDouble()) - down.position.y) < 18.dp.toPx()
    }
    val now = System.currentTimeMillis()
    // double-tap an existing interior point → delete it
    if (idx > 0 && idx < curRef.value.size - 1 && lastTap[1] == idx.toLong() && now - lastTap[0] < 350) {
        onRef.value(curRef.value.filterIndexed { i, _ -> i != idx })
        // Clearing the index keeps a third quick tap from counting as another double-tap.
        lastTap[1] = -1; return
    }
    lastTap[0] = now; lastTap[1] = idx.toLong()

    // maps a position to (time, gain), gain on a log2 scale between 0.1 and 10, rounded to 0.01
    fun pt(offset: Offset): List<Float> {
        val t = ((offset.x - padPx) / (w - 2 * padPx)).coerceIn(0f, 1f)
        val f = (h - padPx - offset.y) / (h - 2 * padPx)
        val g = (2.0.pow(lo + f * (hi - lo))).coerceIn(0.1, 10.0)
        // Rounds to two decimals, e.g. 1.2345 becomes 1.23.
        val gr = (g * 100).roundToInt() / 100.0
        return listOf(t, gr.toFloat())
    }

    var dragSlop = Offset.Zero; var moved = false; var cur = curRef.value
    do {
        val ev = awaitPointerEvent()
        val c = ev.changes.firstOrNull() ?: break
        if (!c.pressed) break
        dragSlop += c.positionChange()
        if (hypot(dragSlop.x, dragSlop.y) > 8.dp.toPx()) moved = true
        if (idx >= 0) { // drag-move a point (endpoints keep time fixed)
            c.consume()
            val np = pt(c.position)
            // Neighbours in the working copy bound the move with a 0.02 gap, so points keep their
            // time order.
            val lo2 = if (idx > 0) cur[idx - 1][0] + 0.02f else 0f
            val hi2 = if (idx < cur.size - 1) cur[idx + 1][0] - 0.02f else 1f
            val t = when (idx) { 0 -> 0f; cur.size - 1 -> 1f; else -> np[0].coerceIn(lo2, hi2) }
            cur = cur.toMutableList().also { it[idx] = listOf(t, np[1]) }
            onRef.value(cur)
        }
    } while (true)
    // A point is added only on a tap that moved at most 8dp; sorting keeps the list ordered by
    // time.
    if (idx < 0 && !moved) onRef.value((curRef.value + listOf(pt(down.position))).sortedBy { it[0] })
}
