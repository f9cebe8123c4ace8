package com.rentaro.app.ui.editor.inspect

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.unit.dp
import com.rentaro.core.model.Wheel
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.hypot
import kotlin.math.roundToInt

internal suspend fun AwaitPointerEventScope.colorWheelGesture(
    cb: State<(Wheel) -> Unit>,
    cur: State<Wheel>,
) {
    val down = awaitFirstDown()
    val cx = size.width / 2f
    // The wheel is treated as square: the vertical centre reuses the horizontal one.
    val cy = cx
    fun set(pos: Offset) {
        val dx = pos.x - cx
        val dy = pos.y - cy
        // Saturation is the distance from the centre as a percentage of the radius, clamped, so a
        // touch three quarters of the way out gives 75.
        val s = (hypot(dx.toDouble(), dy.toDouble()).toFloat() / cx * 100f).coerceIn(0f, 100f)
        // Screen y grows downward, so dy is negated; adding 360 before the modulo keeps the hue in
        // 0..360, so straight above the centre gives 90.
        val h = ((Math.toDegrees(atan2((-dy).toDouble(), dx.toDouble())) + 360.0) % 360.0).toFloat()
        cb.value(Wheel(h.roundToInt().toFloat(), s.roundToInt().toFloat(), cur.value.luma))
    }
    // Vertical travel past 8dp that outweighs horizontal travel leaves the gesture
    // to the scrolling parent; horizontal travel past 6dp starts dragging. Once
    // dragging, changes are consumed so the parent doesn't take them.
    val disambig = 8.dp.toPx()
    val dragSeek = 6.dp.toPx()
    var sx = 0f
    var sy = 0f
    var dragging = false
    var ch = awaitPointerEvent()
    while (true) {
        val c = ch.changes.firstOrNull()
        if (c == null || !c.pressed) {
            // A release before dragging started counts as a tap and picks the colour there.
            if (!dragging && c != null) set(c.position)
            break
        }
        val d = c.positionChange()
        sx += d.x
        sy += d.y
        if (!dragging && abs(sy) > disambig && abs(sy) > abs(sx)) break // scroll → parent owns it
        if (!dragging && abs(sx) > dragSeek) dragging = true
        if (dragging) {
            c.consume()
            set(c.position)
        }
        ch = awaitPointerEvent()
    }
}
