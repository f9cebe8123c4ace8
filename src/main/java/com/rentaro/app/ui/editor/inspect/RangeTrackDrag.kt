package com.rentaro.app.ui.editor.inspect

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.unit.dp
import kotlin.math.abs

/** Slider-Geste für horizontale Tracker: horizontale Drags setzen den Wert
 *  und werden konsumiert, ein vertikaler Swipe beendet die Geste ohne
 *  Konsum, ein Tap setzt den Wert beim Loslassen. */
internal suspend fun PointerInputScope.trackRangeDrag(
    cb: State<(Float) -> Unit>, min: Float, max: Float,
) = awaitPointerEventScope {
    // requireUnconsumed = false starts tracking even if another handler already consumed the down.
    awaitFirstDown(requireUnconsumed = false)
    // Position innerhalb des Tracks (7 dp Rand je Seite) auf [min, max] abbilden.
    fun f(x: Float) = (min + ((x - 7.dp.toPx()) / (size.width - 14.dp.toPx()))
        .coerceIn(0f, 1f) * (max - min))
    var h = false; var acc = Offset.Zero
    while (true) {
        val e = awaitPointerEvent()
        val ch = e.changes.firstOrNull() ?: break
        // A release before horizontal lock counts as a tap and sets the value at the release
        // point.
        if (!ch.pressed) { if (!h) cb.value(f(ch.position.x)); break }
        acc += ch.positionChange()
        if (!h) when {
            // A vertical swipe returns without consuming, so a parent scroller can take it.
            abs(acc.y) > 8.dp.toPx() && abs(acc.y) > abs(acc.x) -> return@awaitPointerEventScope
            abs(acc.x) >= 6.dp.toPx() && abs(acc.x) > abs(acc.y) -> h = true
        }
        if (h) { ch.consume(); cb.value(f(ch.position.x)) }
    }
}
