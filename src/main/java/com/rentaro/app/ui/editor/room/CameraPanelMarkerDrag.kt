package com.rentaro.app.ui.editor.room

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.dp

/**
 * Drags a camera panel's corner markers. The marker nearest the press is grabbed if it
 * lies within 24dp, and follows the finger until release; moves are mapped from pixels
 * back to the normalized corner space and clamped to [0, 1].
 */
internal class CameraPanelMarkerDrag(
    private val corners: SnapshotStateList<Offset>,
    private val wPx: Float,
    private val hPx: Float,
) : PointerInputEventHandler {
    /**
     * Grab state is local to this handler run, so restarting input starts with nothing grabbed.
     */
    override suspend fun PointerInputScope.invoke() {
        // -1 means no marker is grabbed; drags then pass through.
        var active = -1
        // Null only when there are no corners.
        fun nearest(offset: Offset): Int? =
            corners.indices.minByOrNull { i ->
                (Offset(corners[i].x * wPx, corners[i].y * hPx) - offset).getDistance()
            }
        detectDragGestures(
            onDragStart = { offset ->
                val slop = 24.dp.toPx()
                active = nearest(offset)?.takeIf { i ->
                    (Offset(corners[i].x * wPx, corners[i].y * hPx) - offset)
                        .getDistance() <= slop
                } ?: -1
            },
            onDrag = { change, dragAmount ->
                if (active >= 0) {
                    // Consumed only while a marker is held, so other drags still reach other
                    // handlers.
                    change.consume()
                    val c = corners[active]
                    // Pixels back to normalized space: with wPx 400, a 40px drag adds 0.1.
                    corners[active] = Offset(
                        (c.x + dragAmount.x / wPx).coerceIn(0f, 1f),
                        (c.y + dragAmount.y / hPx).coerceIn(0f, 1f),
                    )
                }
            },
            onDragEnd = { active = -1 },
            onDragCancel = { active = -1 },
        )
    }
}
