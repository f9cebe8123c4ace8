package com.rentaro.app.ui.editor.shell

import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerInputChange

/** Decides tap (released before touch slop) vs drag for the pointer that went [down]. */
internal suspend fun AwaitPointerEventScope.awaitTapOutcome(down: PointerInputChange): Int {
    while (true) {
        val event = awaitPointerEvent()
        // If the down pointer is missing from the event, the wait ends as a TAP.
        val c = event.changes.find { it.id == down.id } ?: return TAP
        if (!c.pressed) return TAP
        if ((c.position - down.position).getDistance() > viewConfiguration.touchSlop) return DRAG
    }
}

/**
 * Decides tap vs drag once a touch begins: a press released before slop is a TAP;
 * more than one pressed finger is a DRAG without an offset; moving past slop is a
 * DRAG with the horizontal offset from [down].
 */
internal suspend fun AwaitPointerEventScope.awaitDragOutcome(
    down: PointerInputChange
): Pair<Int, Float?> {
    while (true) {
        val event = awaitPointerEvent()
        val c = event.changes.find { it.id == down.id } ?: return TAP to null
        if (!c.pressed) return TAP to null  // released before slop
        // A second pressed finger beats slop in the same event, but only while this pointer is
        // still down.
        if (event.changes.count { it.pressed } > 1) return DRAG to null
        if ((c.position - down.position).getDistance() > viewConfiguration.touchSlop) {
            // Slop uses the 2D distance, but only the x offset is returned.
            return DRAG to (c.position.x - down.position.x)
        }
    }
}

private const val TAP = 1
private const val DRAG = 2
