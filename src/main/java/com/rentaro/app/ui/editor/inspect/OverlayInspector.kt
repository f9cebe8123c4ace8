/*
 * Builds the inspector panel for one timeline overlay. The public entry looks the overlay up by id
 * and builds one Keyer from its keyframes. It passes that Keyer to every section so all sliders
 * share the playhead offset and write keyframes through one patch path. The header actions,
 * appearance and crop sections each edit the overlay by id through editor.patchOverlay, which is
 * given a distinct string tag per property.
 */
package com.rentaro.app.ui.editor.inspect

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.rentaro.app.ui.editor.TrackEditor
import com.rentaro.core.model.Overlay
import kotlin.math.roundToInt
import com.rentaro.app.ui.editor.style.ToggleRow
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.rentaro.app.ui.editor.EditorController

// --------------------------------------------------------------------------- overlay

@Composable
private fun RowScope.OverlayHeadActions(editor: TrackEditor, overlay: Overlay) {
    // Each action acts on the overlay id, not on the captured object.
    IconBox("Copy") { editor.duplicateOverlay(overlay.id) }
    IconBox("Trash2") { editor.removeOverlay(overlay.id) }
    IconBox("X") { editor.closeInspector() }
}

@Composable
private fun ColumnScope.OverlayAppearance(
    keyer: Keyer,
    overlay: Overlay,
    editor: TrackEditor,
) {
    // Keyer.value reads "radius" and falls back to the overlay's own radius. The lambda given to
    // change receives a value and copies it into the radius field.
    KfSlider("Corners", keyer.value("radius", overlay.radius), 0f, 50f, 1f, 0f,
        { it.roundToInt().toString() + "%" },
        { v -> keyer.change("radius", v) { r -> editor.patchOverlay(overlay.id, "ov-radius") { o -> o.copy(radius = r) } } },
        keyer.state("radius", overlay.radius))
    KfSlider("Border", keyer.value("border", overlay.border), 0f, 60f, 1f, 0f,
        { it.roundToInt().toString() + " px" },
        { v -> keyer.change("border", v) { b -> editor.patchOverlay(overlay.id, "ov-border") { o -> o.copy(border = b) } } },
        keyer.state("border", overlay.border))
    // Colour and shadow bypass the Keyer, so they always patch the field directly.
    ColorField("Border colour", overlay.borderColor) { nc ->
        editor.patchOverlay(overlay.id, "ov-borderColor") { it.copy(borderColor = nc) }
    }
    ToggleRow("Shadow", overlay.shadow) {
        // The flip reads the overlay handed to the patch lambda rather than the captured one.
        editor.patchOverlay(overlay.id, "ov-shadow") { it.copy(shadow = !it.shadow) }
    }
}

@Composable
private fun ColumnScope.OverlayCrop(
    keyer: Keyer,
    overlay: Overlay,
    editor: TrackEditor,
) {
    // Each side is capped at 45, so two opposite sides together crop at most 90.
    KfSlider("Crop left", keyer.value("cropL", overlay.cropL), 0f, 45f, 1f, 0f,
        { it.roundToInt().toString() + "%" },
        { v ->
            keyer.change("cropL", v) { c ->
                editor.patchOverlay(overlay.id, "ov-cropL") { it.copy(cropL = c) }
            }
        },
        keyer.state("cropL", overlay.cropL))
    KfSlider("Crop right", keyer.value("cropR", overlay.cropR), 0f, 45f, 1f, 0f,
        { it.roundToInt().toString() + "%" },
        { v ->
            keyer.change("cropR", v) { c ->
                editor.patchOverlay(overlay.id, "ov-cropR") { it.copy(cropR = c) }
            }
        },
        keyer.state("cropR", overlay.cropR))
    KfSlider("Crop top", keyer.value("cropT", overlay.cropT), 0f, 45f, 1f, 0f,
        { it.roundToInt().toString() + "%" },
        { v ->
            keyer.change("cropT", v) { c ->
                editor.patchOverlay(overlay.id, "ov-cropT") { it.copy(cropT = c) }
            }
        },
        keyer.state("cropT", overlay.cropT))
    KfSlider("Crop bottom", keyer.value("cropB", overlay.cropB), 0f, 45f, 1f, 0f,
        { it.roundToInt().toString() + "%" },
        { v ->
            keyer.change("cropB", v) { c ->
                editor.patchOverlay(overlay.id, "ov-cropB") { it.copy(cropB = c) }
            }
        },
        keyer.state("cropB", overlay.cropB))
}

/**
 * The inspector of one overlay (a picture-in-picture clip): its head actions, then its layout,
 * layer and timing controls, its frame and its crop. Keyframe times are local to the overlay.
 */
@Composable
fun OverlayInspector(controller: EditorController, id: String) {
    val editor = controller.track
    // A removed overlay closes the inspector.
    val o = controller.project.timeline.overlays.firstOrNull { it.id == id } ?: run { editor.inspector = null; return }
    // The playhead is made local to the overlay: at position 12000 with start 10000, the Keyer
    // sees 2000. The seek callback adds the start back, so local 500 seeks to 10500.
    val keyer = Keyer(o.kf, controller.positionMs - o.startMs, o.durationMs,
        { k -> editor.patchOverlay(o.id, "ov-kf") { it.copy(kf = k) } },
        { controller.seek(o.startMs + it) })
    // The title falls back to "Overlay" when the media lookup gives null. The span runs from start
    // to start plus duration, e.g. 10000 to 15000.
    InspectorHead(editor.media(o.mediaId)?.name ?: "Overlay", "${mssd(o.startMs)} to ${mssd(o.startMs + o.durationMs)}") {
        OverlayHeadActions(editor, o)
    }
    Column(Modifier.padding(top = 8.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // The four-argument overload draws the layout, layer and timing controls ahead of
        // appearance and crop.
        OverlayInspector(controller, o, keyer, editor)
        OverlayAppearance(keyer, o, editor)
        OverlayCrop(keyer, o, editor)
    }
}
