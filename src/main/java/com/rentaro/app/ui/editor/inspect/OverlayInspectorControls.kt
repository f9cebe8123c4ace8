/*
 * Renders the editing controls for one overlay inside a column, reading each current value from
 * the overlay or, for animatable properties, through kf. Size, position, turn and opacity go
 * through KfSlider and the overlayInspector helpers. Shape, mirroring, backdrop, timing, layer,
 * caption side and hiding are changed with patchOverlay, which receives a short key naming the
 * field and a copy of the overlay with that field changed. The shape preset, layer count and
 * caption side shown are worked out again from the project on each composition.
 */
package com.rentaro.app.ui.editor.inspect

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.unit.dp
import com.rentaro.app.ui.design.T
import com.rentaro.app.ui.design.W
import com.rentaro.app.ui.editor.EditorController
import com.rentaro.app.ui.editor.TrackEditor
import com.rentaro.app.ui.editor.style.TemplateCatalogue
import com.rentaro.core.model.Overlay
import com.rentaro.core.model.resolvedLines
import kotlin.math.abs
import kotlin.math.roundToInt
import com.rentaro.app.ui.editor.style.ToggleRow

/**
 * One overlay's controls: shape, size, position, turn, mirroring, opacity, timing, layer order,
 * which side of the captions it draws on, and whether it is hidden.
 */
@Composable
internal fun ColumnScope.OverlayInspector(controller: EditorController, o: Overlay, kf: Keyer, edit: TrackEditor) {
    // Height is clamped to at least 1 so a zero height cannot divide by zero; a 1080 by 1920
    // project gives 0.5625.
    val imageRatio = controller.project.width.toFloat() / controller.project.height.coerceAtLeast(1)
    val shape = o.shape
    // The project ratio is checked before 1:1, so a square project shows Fill rather than 1:1. Any
    // other ratio above 1 lights the 16:9 segment and any other at or below 1 lights 9:16, even
    // when it is not exactly that ratio; for example, 1.2 in a 0.5625 project selects 3.
    val preset = when {
        shape == null -> 0
        abs(shape - imageRatio) < 0.01f -> 1
        abs(shape - 1f) < 0.01f -> 2
        shape > 1f -> 3
        else -> 4
    }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
        T("Shape", 11f, W.zinc400, modifier = Modifier.width(88.dp))
        SegSm(listOf("Own", "Fill", "1:1", "16:9", "9:16"), preset, Modifier.weight(1f)) { choice ->
            patchOverlay(edit, o, "shape") {
                when (choice) {
                    0 -> it.copy(shape = null)
                    // Fill also centres the overlay and sets it to full width, so it covers the
                    // frame instead of only taking its ratio.
                    1 -> it.copy(x = 50f, y = 50f, w = 100f, shape = imageRatio)
                    2 -> it.copy(shape = 1f)
                    3 -> it.copy(shape = 16f / 9f)
                    else -> it.copy(shape = 9f / 16f)
                }
            }
        }
    }
    // Size is shown as a whole percentage and ranges from 3 to 400.
    KfSlider(
        "Size", kf.value("w", o.w), 3f, 400f, 1f, 55f, { "${it.roundToInt()}%" },
        { overlayInspectorWidth(kf, edit, o, it) }, kf = kf.state("w", o.w)
    )
    // The position range runs from -50 to 150, so an overlay can sit partly or wholly outside the
    // frame.
    KfSlider(
        "Left / right", kf.value("x", o.x), -50f, 150f, 0.5f, 50f, { "${it.roundToInt()}%" },
        { overlayInspectorX(kf, edit, o, it) }, kf = kf.state("x", o.x)
    )
    KfSlider(
        "Up / down", kf.value("y", o.y), -50f, 150f, 0.5f, 45f, { "${it.roundToInt()}%" },
        { overlayInspectorY(kf, edit, o, it) }, kf = kf.state("y", o.y)
    )
    KfSlider(
        "Turn", kf.value("rot", o.rot), -180f, 180f, 1f, 0f, { "${it.roundToInt()}°" },
        { overlayInspectorRotation(kf, edit, o, it) }, kf = kf.state("rot", o.rot)
    )
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
        T("Mirror", 11f, W.zinc400, modifier = Modifier.width(88.dp))
        ChipToggle("Left to right", o.flipX) { patchOverlay(edit, o, "flipX") { it.copy(flipX = !it.flipX) } }
        ChipToggle("Upside down", o.flipY) { patchOverlay(edit, o, "flipY") { it.copy(flipY = !it.flipY) } }
    }
    ToggleRow("Dark card behind it", o.backdrop) {
        patchOverlay(edit, o, "backdrop") { it.copy(backdrop = !it.backdrop) }
    }
    // Opacity is multiplied by 100 for display, so 0.4 reads as 40%.
    KfSlider(
        "Opacity", kf.value("opacity", o.opacity) * 100f, 0f, 100f, 1f, 100f, { "${it.roundToInt()}%" },
        { overlayInspectorOpacity(kf, edit, o, it) }, kf = kf.state("opacity", o.opacity)
    )
    // This hint appears only when the overlay has at least one keyframe.
    if (!o.kf.isNullOrEmpty()) {
        T(
            "It moves between its keyframes (the diamonds). Dragging it on the video while it has some sets the one at the playhead.",
            10.5f,
            W.zinc500,
            leading = 1.375f
        )
    }
    TimingRow(o.startMs, o.durationMs) { s, d ->
        patchOverlay(edit, o, "time") { it.copy(startMs = s, durationMs = d) }
    }
    // Layer order
    val layer = o.z + 1
    val layers = controller.project.timeline.overlays.maxOfOrNull { it.z + 1 } ?: 1
    // The total is whichever is largest: this layer, the highest layer among all overlays, or 1.
    // For example, z 2 with a highest other z of 1 reads "Layer 3 of 3".
    val layerTotal = maxOf(1, layer, layers)
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
        T("Layer $layer of $layerTotal", 11f, W.zinc400, modifier = Modifier.width(88.dp))
        // Forward has no upper limit, so it can raise z past the current total.
        ChipToggle("Forward", false, icon = "ArrowUp") {
            patchOverlay(edit, o, "z") { it.copy(z = it.z + 1) }
        }
        // At z 0, Back is dimmed and its click does nothing; the coerce call also keeps z from
        // going below zero.
        ChipToggle("Back", false, icon = "ArrowDown", modifier = if (o.z > 0) Modifier else Modifier.alpha(0.4f)) {
            if (o.z > 0) patchOverlay(edit, o, "z") { it.copy(z = (it.z - 1).coerceAtLeast(0)) }
        }
    }
    // Pick which side of the captions it draws on.
    val aiEdit = TemplateCatalogue.family(controller.project.style.templateId) == "aiedit"
    // An AI edit look always draws graphics over its captions.
    val lines = remember(controller.project) { controller.project.resolvedLines().any { it.behind } }
    // When the overlay has no cap set, it draws over the captions if any resolved line is marked
    // behind, and under them otherwise.
    val over = if (aiEdit) true else (o.cap ?: if (lines) "over" else "under") == "over"
    val dimmed = if (aiEdit) Modifier.alpha(0.4f) else Modifier
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
        T("Captions", 11f, W.zinc400, modifier = Modifier.width(88.dp))
        // With an AI edit look, both chips are dimmed and their clicks change nothing.
        ChipToggle("In front", over, modifier = dimmed) { if (!aiEdit) patchOverlay(edit, o, "cap") { it.copy(cap = "over") } }
        ChipToggle("Behind", !over, modifier = dimmed) { if (!aiEdit) patchOverlay(edit, o, "cap") { it.copy(cap = "under") } }
    }
    if (aiEdit) {
        T(
            "An AI edit look draws its captions inside the edit, so graphics always go over them.",
            10.5f,
            W.zinc500,
            leading = 1.375f
        )
    }
    // The label and icon swap with the hidden state, while the chip's selected flag is always
    // false.
    ChipToggle(
        if (o.hidden) "Show it again" else "Hide (also from the export)",
        false,
        icon = if (o.hidden) "Eye" else "EyeOff"
    ) { patchOverlay(edit, o, "hidden") { it.copy(hidden = !it.hidden) } }
}
