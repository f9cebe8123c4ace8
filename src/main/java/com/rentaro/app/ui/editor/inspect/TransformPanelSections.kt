/*
 * Builds the transform part of the clip inspector: handlers for scale, position, rotation and
 * opacity, and composable sections for crop, opacity, smart chips and canvas. Slider values go to
 * keyer.change under a property key. Its callback, like the crop slider, writes through
 * transformPanelSetTx, which fills in a default ClipTransform when the clip has none and then
 * calls patch with an edit name. Canvas edits skip the clip and go to the project through
 * controller.edit.
 */
package com.rentaro.app.ui.editor.inspect

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp
import com.rentaro.app.ui.editor.EditorController
import com.rentaro.app.ui.editor.TrackEditor
import com.rentaro.app.ui.editor.aitools.AiTools
import com.rentaro.app.ui.editor.aitools.video.VideoSmartChips
import com.rentaro.core.model.CanvasSettings
import com.rentaro.core.model.ClipTransform
import com.rentaro.core.model.CropBox
import com.rentaro.core.model.MainClip
import com.rentaro.core.model.canvasSettings
import com.rentaro.core.model.withCanvas
import kotlin.math.roundToInt
import com.rentaro.app.ui.editor.style.SliderRow

// Clears the clip's transform and all its keyframes except the gain track.
internal fun gainKeyframeReset(editor: TrackEditor, clip: MainClip) {editor.patchClip(clip.id) { c -> c.copy(tx = null, kf = c.kf?.get("gain")?.let { mapOf("gain" to it) }) } }
/**
 * The scale slider works in percent, so 150 is handed to keyer.change as 1.5 under the key
 * "scale".
 */
internal fun scaleChange(keyer: Keyer, editor: TrackEditor, clip: MainClip, f: Float) { keyer.change("scale", f / 100f) { a -> transformPanelSetTx(editor, clip, "scale") { t -> t.copy(scale = a) } } }
/**
 * X and Y are handed on unchanged, each under its own key and edit name.
 */
internal fun xChange(keyer: Keyer, editor: TrackEditor, clip: MainClip, f: Float) { keyer.change("x", f) { a -> transformPanelSetTx(editor, clip, "x") { t -> t.copy(x = a) } } }
internal fun yChange(keyer: Keyer, editor: TrackEditor, clip: MainClip, f: Float) { keyer.change("y", f) { a -> transformPanelSetTx(editor, clip, "y") { t -> t.copy(y = a) } } }
/**
 * Rotation is also handed on unchanged, with no wrapping or clamping here.
 */
internal fun rotChange(keyer: Keyer, editor: TrackEditor, clip: MainClip, f: Float) { keyer.change("rot", f) { a -> transformPanelSetTx(editor, clip, "rot") { t -> t.copy(rot = a) } } }

/**
 * Each side slider shows its crop fraction as a percent capped at 45, so 30 stores 0.30. Only the
 * moved side changes. srcAspect is kept only when positive, otherwise null. A crop where isNone() holds is
 * stored as null.
 */
@Composable
internal fun ColumnScope.cropSection(transform: ClipTransform, srcAspect: Float, editor: TrackEditor, clip: MainClip) {Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {val crop = transform.crop ?: CropBox();listOf("Left" to crop.l, "Right" to crop.r, "Top" to crop.t, "Bottom" to crop.b).forEach {(side, value) -> SliderRow(side, value * 100f, 0f, 45f, 1f, 0f, remember { { v: Float -> "${v.roundToInt()}%" } }, onChange = remember(side, crop, srcAspect, editor, clip) { { v: Float -> val c = crop.copy(if (side == "Left") v / 100f else crop.l, if (side == "Top") v / 100f else crop.t, if (side == "Right") v / 100f else crop.r, if (side == "Bottom") v / 100f else crop.b, if (srcAspect > 0f) srcAspect else null); transformPanelSetTx(editor, clip, "crop") { tx -> tx.copy(crop = if (c.isNone()) null else c) } } })}}}
@Composable
internal fun ColumnScope.opacitySection(keyer: Keyer, transform: ClipTransform, editor: TrackEditor, clip: MainClip) {
// The slider shows the keyer's current opacity as a percent on a 0 to 100 range, resetting to 100.
// A change divides by 100, so 75 stores 0.75. Keying the remembered lambda on keyer, editor and
// clip rebuilds it when any of them changes.
KfSlider("Opacity", keyer.value("opacity", transform.opacity) * 100f, 0f, 100f, 1f, 100f, format = remember { { v: Float -> "${v.roundToInt()}%" } }, onChange = remember(keyer, editor, clip) { { v: Float -> keyer.change("opacity", v / 100f) { a -> transformPanelSetTx(editor, clip, "opacity") { t -> t.copy(opacity = a) } } } }, kf = keyer.state("opacity", transform.opacity))
}

@Composable
internal fun ColumnScope.chipsSection(controller: EditorController, clip: MainClip) {
// Seven chips are fixed. "Retouch" is added only when clip.mediaId is null, and "Split scenes"
// always comes last, so there are eight or nine chips. A tap focuses the tool that
// AiTools.CHIP_TOOLS maps the label to; a label with no entry does nothing.
VideoSmartChips(controller, clip, (listOf("Stabilize", "Remove flicker", "Reduce image noise", "Auto reframe", "Camera tracking", "AI movement", "Chroma key") + (if (clip.mediaId == null) listOf("Retouch") else emptyList()) + "Split scenes"), onTap = remember(controller) { { label: String -> val aiTools = controller.aiTools; val trayTool = AiTools.CHIP_TOOLS[label]; if (trayTool != null) aiTools.focus(trayTool) } })
}

@Composable
internal fun ColumnScope.canvasSection(controller: EditorController) {
// The canvas settings are read from the project on each recomposition, so the controls show the
// latest value.
val canvasKit = controller.project.canvasSettings()
// A null from the controls is passed to withCanvas as it is, and each change is recorded under the
// edit name "canvas".
CanvasControls(canvasKit, remember(controller) { { c: CanvasSettings? -> controller.edit("canvas") { project -> project.withCanvas(c) } } })
}

/** Patches the clip's transform (a default one when it has none) as [f] makes it; [s] names the edit. */
internal fun transformPanelSetTx(editor: TrackEditor, clip: MainClip, s: String, f: (ClipTransform) -> ClipTransform) =
    patch(editor, clip, s) { it.copy(tx = f(it.tx ?: ClipTransform())) }
