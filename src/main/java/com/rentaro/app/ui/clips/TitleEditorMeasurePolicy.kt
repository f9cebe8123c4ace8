package com.rentaro.app.ui.clips

import androidx.compose.ui.layout.IntrinsicMeasurable
import androidx.compose.ui.layout.IntrinsicMeasureScope
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp

/**
 * Lays out the title editor's two children: the field (first) and the buttons (second).
 * If the field's minimum intrinsic width, an 8dp gap and the buttons' natural width fit
 * in the available room, they sit side by side with the buttons at the right edge;
 * otherwise both take the full width and the buttons are stacked under the field.
 * The chosen layout is recorded in [ClipsShots.titleButtons].
 */
internal object TitleEditorMeasurePolicy : MeasurePolicy {
    override fun MeasureScope.measure(measurables: List<Measurable>, constraints: Constraints): MeasureResult {
        // Expects the field at index 0 and the buttons at index 1; a shorter list throws.
        val room = constraints.maxWidth
        val gap = 8.dp.roundToPx()
        // Capped at the room so the fixed width given to the buttons never exceeds it; 400px of
        // buttons in 300px of room become 300px.
        val buttonWidth = measurables[1].maxIntrinsicWidth(Constraints.Infinity).coerceAtMost(room)
        val needed = measurables[0].minIntrinsicWidth(Constraints.Infinity)
        // At density 2 the gap is 16px: a field needing 200px and 120px of buttons fit in 360px of
        // room (336), leaving the field 224px.
        return if (needed + gap + buttonWidth <= room) {
            val field = measurables[0].measure(Constraints.fixedWidth(room - gap - buttonWidth))
            // The buttons are at least as tall as the field, so the row has one height, and no
            // shorter than their own content at that width.
            val buttons = measurables[1].measure(
                Constraints.fixed(
                    buttonWidth,
                    maxOf(field.height, measurables[1].minIntrinsicHeight(buttonWidth)),
                ),
            )
            ClipsShots.titleButtons = "side by side: room ${room}px, Use this title ${field.width}x${field.height} (needs $needed), Cancel ${buttons.width}x${buttons.height}"
            layout(room, maxOf(field.height, buttons.height)) {
                field.place(0, 0)
                buttons.place(room - buttonWidth, 0)
            }
        } else {
            val field = measurables[0].measure(Constraints.fixedWidth(room))
            val buttons = measurables[1].measure(Constraints.fixedWidth(room))
            ClipsShots.titleButtons = "stacked: room ${room}px, Use this title ${field.width}x${field.height} (needs $needed), Cancel ${buttons.width}x${buttons.height} under it"
            layout(room, field.height + gap + buttons.height) {
                field.place(0, 0)
                buttons.place(0, field.height + gap)
            }
        }
    }
}
