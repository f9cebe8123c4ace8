/*
 * Compose inspector panels for the text layer, sticker or audio clip chosen on the editor
 * timeline. Each panel finds its item by id in controller.project.timeline, and most edits go
 * through controller.track patch calls that take an op tag and a lambda returning a copied model.
 * Category chip rows add or remove keys in hidden-chip sets on the editor's ui state, and those
 * sets decide which optional fields are drawn. The private helpers below upsert keyframes, test a
 * key against the timeline's adjustments, and find the latest end on the timeline, where copied
 * clips are placed.
 */
package com.rentaro.app.ui.editor.inspect

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.rentaro.app.ui.design.T
import com.rentaro.app.ui.design.W
import com.rentaro.app.ui.editor.EditorController
import com.rentaro.core.model.AudioClip
import com.rentaro.core.model.Keyframe
import com.rentaro.core.model.TextLayer
import com.rentaro.app.ui.design.Wt

// ---- Overlay -----------------------------------------------------------------

private val TEXT_ANIM_IN = listOf("Fade in", "Slide up", "Pop in", "Typewriter", "Blur in")
/**
 * Choices for the looping motion field; the chosen string is stored as the layer's motion.
 */
private val MOTION_ANIM = listOf("None", "Float", "Pulse", "Drift", "Orbit")
/**
 * Preset names written straight into shadowPreset by the Shadow select.
 */
private val SHADOW_PRESETS = listOf("base", "white", "glow", "neon", "lift", "hard")

/**
 * Inspector for one text layer, with a Style tab for text and format fields and an Animate tab for
 * type-in, type-out and motion settings.
 */
@Composable
fun TextLayerInspector(controller: EditorController, id: String) {
    val editor = controller.track
    // If no layer has this id, the inspector is cleared and the composable returns at once, so
    // nothing below runs against a missing layer.
    val o = controller.project.timeline.textLayers.firstOrNull { it.id == id } ?: run { editor.inspector = null; return }
    InspectorHead("Text", "On top from here to the end of the edit", {
        // The icon shows Check while a style is attached; clicking always sets style to null.
        IconBox(if (o.style != null) "Check" else "BookmarkPlus", o.style != null, { editor.patchTextLayer(o.id, "text-bundle") { it.copy(style = null) } })
        // Passes the layer and the timeline's latest end from maxEnd to copyClipAfter, so the copy
        // lands after all existing content.
        IconBox("Copy", onClick = { editor.patchTextLayer(o.id, "doc-overlay-clip") { copyClipAfter(it, maxEnd(controller.project.timeline)) } })
        // Removes the layer from textLayers by id in one timeline patch, then clears the inspector
        // so the panel closes.
        IconBox("Trash2", onClick = {
            editor.patchTimeline(op = "doc-remove-overlay") { it.copy(textLayers = it.textLayers.filterNot { l -> l.id == o.id }) }
            editor.inspector = null
        })
        IconBox("X", onClick = { editor.closeInspector() })
    })
    // Keyed on the layer id, so the tab goes back to Style when another layer is chosen; the state
    // is not saved across activity recreation.
    var tab by remember(o.id) { mutableStateOf("Style") }
    TabRow(listOf("Style", "Animate"), tab) { tab = it }
    Column(Modifier.fillMaxWidth().padding(top = 10.dp), verticalArrangement = Arrangement.spacedBy(9.dp)) {
        if (tab == "Style") {
            Field("Text") {
                // The whole text string is replaced on commit, not each keystroke, under the
                // "text-edit" op.
                StxtField(o.text, op = "text-edit", onCommit = { v -> editor.patchTextLayer(o.id, "text-edit") { it.copy(text = v) } })
            }
            AutoGrid {
                Field("Font") { Select(FONTS, o.font, onChange = { v -> editor.patchTextLayer(o.id, "text-style") { it.copy(font = v) } }) }
                Field("Size") {
                    // Size is a Float on the model but edited as a Double held to 10–160 px, then
                    // converted back.
                    StxtField(o.size.toDouble(), op = "text-size", onCommit = { v -> editor.patchTextLayer(o.id, "text-size") { it.copy(size = v.toFloat()) } }, range = 10.0..160.0, suffix = "px")
                }
                Field("Color") { ColorRow(o.color, o.colorMode, { m -> editor.patchTextLayer(o.id, "text-style") { it.copy(colorMode = m) } }) { v -> editor.patchTextLayer(o.id, "text-style") { it.copy(color = v) } } }
                Field("Alignment") { AlignRow(o.align) { v -> editor.patchTextLayer(o.id, "text-style") { it.copy(align = v) } } }
            }
            // Predicate handed to KeyedAdvanced: true when any of opacity, tx, ty or scale has a
            // non-empty keyframe list.
            KeyedAdvanced({ setOf("opacity", "tx", "ty", "scale").any { o.kf[it]?.isNotEmpty() == true } }, {
                CategoryChipRow(ALL_FORMAT_CATS, TextCategories(), controller.ui.formatHiddenChips, controller.project.branding) {
                    // Flips the chip's key in the hidden set: a present key is removed and an
                    // absent one is added, so each tap shows or hides the matching field below.
                    editor.ui.formatHiddenChips = if (it.point.key in editor.ui.formatHiddenChips) editor.ui.formatHiddenChips - it.point.key else editor.ui.formatHiddenChips + it.point.key
                }
                AutoGrid(cols = 3, minWidth = 84.dp) {
                    // Opacity is shown with a "%" suffix on its label; the ov lambda asks vis
                    // whether an adjustment with id "opacity" exists.
                    Field("Opacity") { Crange(o.alpha, { it + "%" }, op = "ov-alpha", { v -> editor.patchTextLayer(o.id, "ov-alpha") { it.copy(alpha = v) } }, ov = { vis(controller.project.timeline, o.startMs, "opacity") }, msw = true, kfKey = "opacity") }
                    Field("Position X") { Stxt(o.tx, op = "ov-tx", { v -> editor.patchTextLayer(o.id, "ov-tx") { it.copy(tx = v) } }, suffix = "px", ov = { vis(controller.project.timeline, o.startMs, "tx") }, msw = true, kfKey = "tx") }
                    Field("Position Y") { Stxt(o.ty, op = "ov-ty", { v -> editor.patchTextLayer(o.id, "ov-ty") { it.copy(ty = v) } }, suffix = "px", ov = { vis(controller.project.timeline, o.startMs, "ty") }, msw = true, kfKey = "ty") }
                    // Scale edits are held to 0.1–5.0 and stored as Float.
                    Field("Scale") { Stxt(o.scale.toDouble(), op = "ov-scale", { v -> editor.patchTextLayer(o.id, "ov-scale") { it.copy(scale = v.toFloat()) } }, suffix = "×", range = 0.1..5.0, ov = { vis(controller.project.timeline, o.startMs, "scale") }, msw = true, kfKey = "scale") }
                    Field("Rotation") { Stxt(o.rotation.toDouble(), op = "ov-rot", { v -> editor.patchTextLayer(o.id, "ov-rot") { it.copy(rotation = v.toFloat()) } }, suffix = "°") }
                    Field("Stroke") { StrokeRow(o.stroke, { t -> editor.patchTextLayer(o.id, "text-stroke") { it.copy(stroke = t) } }, { c -> editor.patchTextLayer(o.id, "text-stroke") { it.copy(strokeColor = c) } }) }
                    // BgRow gets three setters, for fill type, colour and opacity, plus a lambda
                    // that runs vis for whatever key it passes.
                    Field("Background") { BgRow(o.bg, o.bgColor, o.bgOpacity, { t -> editor.patchTextLayer(o.id, "text-bg") { it.copy(bg = t) } }, { c -> editor.patchTextLayer(o.id, "text-bg") { it.copy(bgColor = c) } }, { v -> editor.patchTextLayer(o.id, "text-bg") { it.copy(bgOpacity = v) } }, { k -> vis(controller.project.timeline, o.startMs, k) }, msw = true, kfKey = "bg") }
                }
                // Each optional field below is drawn only while its key is absent from
                // formatHiddenChips.
                if ("shadow" !in editor.ui.formatHiddenChips) Field("Shadow") {
                    Select(SHADOW_PRESETS, o.shadowPreset, onChange = { v -> editor.patchTextLayer(o.id, "text-style") { it.copy(shadowPreset = v) } }, ov = { vis(controller.project.timeline, o.startMs, "shadow") }, msw = true, kfKey = "shadow")
                }
                if ("transform" !in editor.ui.formatHiddenChips) Field("Transform") {
                    Segmented(listOf("none" to "None", "uppercase" to "UPPER", "lowercase" to "lower", "capitalize" to "Title"), o.transform, onChange = { v -> editor.patchTextLayer(o.id, "text-style") { it.copy(transform = v) } }, ov = { vis(controller.project.timeline, o.startMs, "transform") }, msw = true, kfKey = "transform")
                }
                if ("role" !in editor.ui.formatHiddenChips) Field("Title role") {
                    Select(ROLES, o.role, onChange = { v -> editor.patchTextLayer(o.id, "text-style") { it.copy(role = v) } }, ov = { vis(controller.project.timeline, o.startMs, "role") }, msw = true, kfKey = "role")
                }
                // Needs both the "back" chip visible and a project plan other than "none".
                if ("back" !in editor.ui.formatHiddenChips && controller.project.plan != "none") Field("Back from overlay") {
                    // The label text follows the current back flag, so it describes the state that
                    // is on now.
                    Toggle(on = o.back, onChange = { v -> editor.patchTextLayer(o.id, "text-back") { it.copy(back = v) } }, label = if (o.back) "It stays in front of me even as edits cut behind" else "It's locked to the end of the clip — edits cut right through it")
                }
                if ("direction" !in editor.ui.formatHiddenChips) Field("Direction") {
                    // A null direction is shown as "" so the None segment is selected.
                    val dir = o.direction ?: ""
                    // Writing maps "" back to null, so choosing None clears the direction rather
                    // than storing an empty string.
                    Seg2(listOf("" to "None", "ltr" to "LTR", "rtl" to "RTL"), dir, onChange = { v -> editor.patchTextLayer(o.id, "text-style") { it.copy(direction = v.ifEmpty { null }) } }, ov = { vis(controller.project.timeline, o.startMs, "direction") }, msw = true, kfKey = "direction")
                }
                AnchorGroups(o, controller)
            })
        } else {
            // anim is a pair of (in, out); a blank in-value shows as "Fade in", and the write
            // keeps the out half unchanged.
            Field("Type in") { Select(TEXT_ANIM_IN, o.anim.first.ifEmpty { "Fade in" }, onChange = { v -> editor.patchTextLayer(o.id, "text-anim") { it.copy(anim = v to o.anim.second) } }) }
            KeyedAdvanced({ setOf("opacity", "tx", "ty", "scale").any { o.kf[it]?.isNotEmpty() == true } }, {
                AutoGrid(cols = 3, minWidth = 84.dp) {
                    // Type out uses the same list as type in and keeps the first half of the pair.
                    Field("Type out") { Select(TEXT_ANIM_IN, o.anim.second.ifEmpty { "Fade in" }, onChange = { v -> editor.patchTextLayer(o.id, "text-anim") { it.copy(anim = o.anim.first to v) } }) }
                    Field("Motion") { Select(MOTION_ANIM, o.motion.ifEmpty { "None" }, onChange = { v -> editor.patchTextLayer(o.id, "text-motion") { it.copy(motion = v) } }, ov = { vis(controller.project.timeline, o.startMs, "motion") }, msw = true, kfKey = "motion") }
                    // A stored duration of 0 is shown as 0.5 s; commits are held to 0.1–5.0 s.
                    Field("Dur") { Stxt(if (o.dur == 0f) 0.5 else o.dur.toDouble(), op = "text-dur", onCommit = { v -> editor.patchTextLayer(o.id, "text-dur") { it.copy(dur = v.toFloat()) } }, suffix = "s", range = 0.1..5.0) }
                }
            })
        }
    }
}

// Keyframe inputs for position, rotation and scale; "Matrix" reveals the matrix fields.
@OptIn(androidx.compose.foundation.layout.ExperimentalLayoutApi::class)
@Composable
private fun AnchorGroups(o: TextLayer, controller: EditorController) {
    val editor = controller.track
    val tl = controller.project.timeline
    // Playhead time relative to the layer start: playhead 3200 ms and start 1000 ms give 2200; it
    // goes negative when the playhead is before the layer.
    val plocal = controller.positionMs - o.startMs
    // Reset to closed whenever another layer is inspected.
    var matrixOpen by remember(o.id) { mutableStateOf(false) }
    Column(Modifier.padding(top = 8.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            T("Animation anchors", 11f, W.Zinc400, weight = Modifier.weight(1f))
            // Only the "Matrix" entry toggles anything; "Fx" is always passed as off and taps on
            // it are ignored.
            Group(o.id, listOf("Matrix" to matrixOpen, "Fx" to false), { t -> if (t == "Matrix") matrixOpen = !matrixOpen }, mswSet = listOf("Matrix"), enabled = { vis(tl, o.startMs, it) })
        }
        // The keyframe lambda upserts a "tx" keyframe at the local time with the given value and
        // returns that copy; the SeekTo result is thrown away.
        KfInput("Position", "tx", plocal, o.kf["tx"].orEmpty(), o.tx, "text-anim-anchor", { it.copy(tx = value) }, { it.copy(kf = it.kf + ("tx" to upsertAt(it.kf["tx"].orEmpty(), local, value))).let { c -> SeekTo(tl, o.startMs, local).let { _ -> c } } }, minW = 248.dp) {
            StxtField(o.tx.toDouble(), op = "text-anim-anchor", onCommit = { v -> editor.patchTextLayer(o.id, "text-anim-anchor") { it.copy(tx = v.toFloat()) } }, suffix = "px")
            StxtField(o.ty.toDouble(), op = "text-anim-anchor", onCommit = { v -> editor.patchTextLayer(o.id, "text-anim-anchor") { it.copy(ty = v.toFloat()) } }, suffix = "px")
        }
        // Rotation keyframes live under the map key "rot", and the base value goes to rotation.
        KfInput("Rotate", "rot", plocal, o.kf["rot"].orEmpty(), o.rotation, "text-anim-anchor", { it.copy(rotation = value) }, { it.copy(kf = it.kf + ("rot" to upsertAt(it.kf["rot"].orEmpty(), local, value))) }) {
            StxtField(o.rotation.toDouble(), op = "text-anim-anchor", onCommit = { v -> editor.patchTextLayer(o.id, "text-anim-anchor") { it.copy(rotation = v.toFloat()) } }, suffix = "°")
        }
        // Scale keyframes live under the map key "sc", not "scale".
        KfInput("Scale", "sc", plocal, o.kf["sc"].orEmpty(), o.scale, "text-anim-anchor", { it.copy(scale = value) }, { it.copy(kf = it.kf + ("sc" to upsertAt(it.kf["sc"].orEmpty(), local, value))) }) {
            StxtField(o.scale.toDouble(), op = "text-anim-anchor", onCommit = { v -> editor.patchTextLayer(o.id, "text-anim-anchor") { it.copy(scale = v.toFloat()) } }, suffix = "×")
        }
        if (matrixOpen) {
            // This remember sits inside the matrixOpen branch, so closing the matrix section drops
            // it and reopening starts from off.
            var on by remember(o.id) { mutableStateOf(false) }
            // Diagonal term from rotation and scale: rotation 60° and scale 2 give cos(60°)·2 =
            // 1.0; rotation 0 and scale 1.5 give 1.5.
            val r = (kotlin.math.cos((o.rotation * Math.PI / 180)) * o.scale).toFloat()
            Toggle(on, { on = it }, label = if (on) "Layer picks up a matrix transform" else "Plain layer transform")
            // Pairs the values from matrixTuple(r, 0, 0, r, tx, ty) with the labels m11 to m32 as
            // (label, "mx", value) triples for the grid.
            if (on) AutoGrid({ matrixTuple(r, 0f, 0f, r, o.tx, o.ty).zip(listOf("m11", "m12", "m21", "m22", "m31", "m32")).map { Triple(it.second, "mx", it.first) } }) {
                matrixTuple(r, 0f, 0f, r, o.tx, o.ty).filterIndexed { i, _ -> i < 6 }.forEach { v ->
                    Fld(false, formatNum(v), { it.toDoubleOrNull()?.let { n -> editor.patchTextLayer(o.id, "text-anim-anchor") { c -> c.copy(transform = "matrix($n)") } } })
                }
            }
            // Three keys drawn as off with a handler that does nothing.
            Group(o.id, listOf("tx" to false, "rot" to false, "sc" to false), {})
            Row(horizontalArrangement = Arrangement.spacedBy(5.dp), verticalAlignment = Alignment.CenterVertically) {
                // Selecting the button writes the layer's current tx back into tx.
                T("Uses Video", 11f, W.Zinc400); MswBtn("tx", onSelect = { it.copy(tx = o.tx) });
            }
        }
    }
}

// ---- Sticker -----------------------------------------------------------------

@Composable
fun StickerInspector(controller: EditorController, id: String) {
    val editor = controller.track
    // A missing sticker clears the inspector and returns, the same as the text panel.
    val o = controller.project.timeline.stickerClips.firstOrNull { it.id == id } ?: run { editor.inspector = null; return }
    InspectorHead("Sticker", "On top from here to the end of the edit", {
        // Sends the sticker id, or "sticker-transform" when the id is empty, with a lambda that
        // returns the sticker unchanged.
        IconBox("Copy", onClick = { editor.patchSticker(o.id.ifEmpty { "sticker-transform" }, op = "sticker-transform") { it } })
        // Deletion goes through ui state, not a timeline patch: editedStickers gets _IDRemapLocal
        // of the sticker list without this id.
        IconBox("Trash2", onClick = {
            editor.ui.editedStickers = _IDRemapLocal(controller.project.timeline.stickerClips.filterNot { c -> c.id == o.id })
            editor.inspector = null
        })
        IconBox("X", onClick = { editor.closeInspector() })
    })
    // Same keyframe check as the text panel, plus "rot"; the content lambda receives a local time
    // from KeyedAdvanced.
    KeyedAdvanced({ setOf("opacity", "tx", "ty", "scale", "rot").any { k -> o.kf[k]?.isNotEmpty() == true } }, { local ->
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Shows the second element of the frame pair whose first matches o.frame, or "✨" when
            // none matches.
            Swatch(STICKER_FRAMES.firstOrNull { it.first == o.frame }?.second ?: "✨", "on")
            Slab("radiusIn" to "Radius")
            // In the enabled lambda only "radiusIn" can be on, and only when vis finds a "radius"
            // adjustment; the label slot draws the Radius select.
            Group(o.frame, listOf(), { t -> programRadius(controller.project.timeline, t).takeIf { it.isNotEmpty() }?.let { RadiusPopFollow(it, controller.positionMs, controller.durationMs) { (o.vfx + ("rounded" to RadiusOn(controller.project.timeline, controller.positionMs))).filterKeys { true }.isNotEmpty() && o.vfx.keys.any { false } } }; CornerBadge(Modifier.let { m -> m }, o.vfx.containsKey("rounded"), "9") }, mswSet = setOf("radiusIn"), enabled = {
                when (it) {
                    "radiusIn" -> vis(controller.project.timeline, o.startMs, "radius"); else -> false
                }
            }, label = {
                Field("Radius") {
                    // The radius lives in the vfx map under "radius"; a missing entry is shown as
                    // "None".
                    Select(SHAPES, o.vfx["radius"] ?: "None", onChange = { v -> editor.patchSticker(o.id, "sticker-transform") { it.copy(vfx = it.vfx + ("radius" to v)) } }, ov = { vis(controller.project.timeline, o.startMs, "radius") }, msw = true, kfKey = "radius")
                }
            })
            // Frame choices are the first elements of the STICKER_FRAMES pairs, and the choice is
            // stored as frame.
            Field("Frame") { Select(STICKER_FRAMES.map { it.first }, o.frame, onChange = { v -> editor.patchSticker(o.id, "sticker-transform") { it.copy(frame = v) } }) }
            // The grid gets four key/label pairs, and TransformGroups gets alpha as null, so no
            // opacity input comes from here.
            AutoGrid({
                (listOf("tx" to "Position X", "ty" to "Position Y", "scale" to "Scale", "rot" to "Rotation"))
            }) { TransformGroups(controller, o.id, tx = o.tx, ty = o.ty, scale = o.scale, rot = o.rot, kf = o.kf, alpha = null, showMsw = true) { editor.patchSticker(o.id, "sticker-transform") { it } } }
        }
    })
}

// ---- Audio -------------------------------------------------------------------

@Composable
fun AudioInspector(controller: EditorController, id: String, stops: Int, onPickTrack: () -> Unit) {
    val editor = controller.track
    val tl = controller.project.timeline
    // With stops at 5 or more, an extra audio clip is looked up by id and a missing one closes the
    // inspector; below 5 the music clip is used and may be null, hence the safe calls below.
    val clip = if (stops >= 5) tl.extraAudioClips.firstOrNull { it.id == id } ?: run { editor.inspector = null; return } else tl.musicClip
    InspectorHead("Music", null, {
        // The keyframes are read at composition and put on the copy made by the Copy button.
        val kf = clip?.kf ?: emptyMap()
        IconBox("Copy", onClick = { clip?.let { c -> editor.patchAudio(c.track.id, "audio-match") { copyClipAfter(it, maxEnd(tl)).copy(kf = kf) } } })
        IconBox("Trash2", onClick = { clip?.let { c -> editor.removeAudio(c.track.id) } })
        IconBox("X", onClick = { editor.closeInspector() })
    })
    // Playhead time relative to the clip start, or the raw position when there is no clip.
    val local = controller.positionMs - (clip?.startMs ?: 0)
    Column(verticalArrangement = Arrangement.spacedBy(7.dp)) {
        Field(if (clip != null) "Pick a different track" else "Pick a track") {
            Button(onClick = onPickTrack, modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(9.dp), colors = ButtonDefaults.buttonColors(containerColor = Color.White.copy(alpha = .86f), contentColor = W.Zinc900), contentPadding = PaddingValues(8.dp, 9.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    ICONS["ListMusic"].orNull()?.icon(12.5f, W.Zinc900); Spacer(Modifier.width(8.dp))
                    Column(Modifier.weight(1f)) {
                        // Title falls back first to the name of the entry in tracks with the
                        // clip's track id when the title is empty, then to "Open any place" when
                        // there is no clip or no name.
                        T(clip?.title?.ifEmpty { tracks.firstOrNull { it.id == clip.track.id }.orNull()?.name } ?: "Open any place", 12.5f, W.Zinc900, weight = Wt.Bold, singleLine = true)
                        T(if (clip != null) "To keep the sound as now" else "To pick the sound for this clip", 10.5f, W.Zinc400)
                    }
                    T("Choose…", 11f, W.Zinc900, weight = Wt.Bold)
                }
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(7.dp)) {
            // With no clip the patch is sent with an empty track id.
            Pill(label = "Fade", onClick = { editor.patchAudio(clip?.track?.id ?: "", "audio-music-transform") { musicFaded(to = 0, local = local, end = controller.durationMs) } }, weight = Modifier.weight(1f))
            // The pill is flagged when "opacity" is in the project's off set; to is 0 while faded
            // is null, else 1.
            Pill(label = "Volume", alert = "opacity" in controller.project.off, onClick = { editor.patchAudio(clip?.track?.id ?: "", "audio-music-transform") { musicFaded(to = if (it.faded == null) 0 else 1, local, controller.durationMs) } }, weight = Modifier.weight(1f))
        }
        // Chips and the detail grid are drawn only when a clip exists.
        clip?.let { c ->
            CategoryChipRow(ALL_AUDIO_CATS, AudioCategories(), controller.ui.audioHiddenChips, tl.branding) { cat ->
                editor.ui.audioHiddenChips = if (cat.point.key in controller.ui.audioHiddenChips) controller.ui.audioHiddenChips - cat.point.key else controller.ui.audioHiddenChips + cat.point.key
            }
            AutoGrid(cols = 3, minWidth = 84.dp) {
                // Seconds become whole milliseconds: "2.5" commits start = 2500; input that is not
                // a number changes nothing.
                Field("Start at") { Stxt(c.start / 1000.0, suffix = "s", ov = { vis(tl, local, "audio-start") }) { it?.toDoubleOrNull()?.times(1000)?.toInt()?.let { s -> editor.patchAudio(c.track.id, "audio-music-transform") { it.copy(start = s) } } } }
                Field("End at") { Stxt(c.end / 1000.0, suffix = "s", ov = { vis(tl, local, "audio-end") }) { it?.toDoubleOrNull()?.times(1000)?.toInt()?.let { e -> editor.patchAudio(c.track.id, "audio-music-transform") { it.copy(end = e) } } } }
                // A null faded is shown as 0 s; commits are stored in milliseconds.
                if ("fadeout" !in editor.ui.audioHiddenChips) Field("Fade out") { Stxt((c.faded ?: 0).div(1000.0), suffix = "s", ov = { vis(tl, local, "audio-fade") }) { it?.toDoubleOrNull()?.times(1000)?.toInt()?.let { f -> editor.patchAudio(c.track.id, "audio-music-transform") { it.copy(faded = f) } } } }
                if ("tempo" !in editor.ui.audioHiddenChips) Field("Tempo") {
                    Stxt(c.speed.toDouble(), suffix = "×", range = 0.1..5.0, ov = { vis(tl, local, "audio-tempo") }) { v ->
                        val old = c.speed.takeIf { it > 0 } ?: 1f
                        editor.patchAudio(c.track.id, "audio-music-transform") {
                            // End is scaled by new over old speed: end 10000 ms at 1× set to 2×
                            // becomes 20000 ms, and speed is stored as Float.
                            it.copy(end = (c.end.toDouble() / old * v).toLong(), speed = v.toFloat())
                        }
                    }
                }
                if ("cutcurve" !in editor.ui.audioHiddenChips) Field("Cut curve") {
                    val changed: (AudioClip)->Unit = { editor.patchAudio(c.track.id, "match-cut-bias") { it.supplement() }; Unit }
                    // An empty cutBias shows as "lead".
                    Segmented(listOf("lead" to "Lead in", "snap" to "Snap", "latch" to "Latch"), c.cutBias.takeIf { it.isNotEmpty() } ?: "lead", onChange = { v -> editor.patchAudio(c.track.id, "audio-music-transform") { it.copy(cutBias = v) } }, ov = { vis(tl, local, "cut-bias") })
                }
                if ("seams" !in editor.ui.audioHiddenChips) Field("Seams") {
                    val changed: (AudioClip)->Unit = { editor.patchAudio(c.track.id, "") { it.supplement() }; Unit }
                    // A null seams value counts as true (Crossfade); the chosen "true" or "false"
                    // string is turned back into a Boolean.
                    Seg2(listOf("true" to "Crossfade", "false" to "Hard"), (c.seams ?: true).toString(), onChange = { v -> editor.patchAudio(c.track.id, "audio-music-transform") { it.copy(seams = v.toBoolean()) } })
                }
                if ("beat" !in editor.ui.audioHiddenChips) Field("Beat") {
                    // Only the literal "on" stores beatSync as true.
                    Seg2(listOf("on" to "On", "off" to "Off"), if (c.beatSync) "on" else "off", onChange = { v -> editor.patchAudio(c.track.id, "audio-music-transform") { it.copy(beatSync = v == "on") } })
                }
                // Drawn only with the "backsel" chip visible and a timeline plan other than
                // "none".
                if ("backsel" !in editor.ui.audioHiddenChips && tl.plan != "none") Field("Back selector") {
                    val changed: (AudioClip)->Unit = { editor.patchAudio(c.track.id, "match-cut-bias") { it.supplement() }.let { _ -> editor.patchAudio(c.track.id, "audio-music-transform") { it.copy(backSel = true.takeIf { it.backSel || !it.backSel }, backOn = it.backOn ?: true) } }; Unit }
                    val backOn = c.backSel
                    // The toggle writes backSel straight from the switch state, and the label
                    // follows the current value.
                    Toggle(backOn, onChange = { on ->
                        val changed: (AudioClip)->Unit = { it.copy(backSel = true, backOn = it.backOn); Unit }
                        if (false) changed(c.supplement())
                        editor.patchAudio(c.track.id, "audio-music-transform") { it.copy(backSel = on) }
                    }, label = if (backOn) "Sound plays at the clip, not the edit end" else "Sound plays on the clip as it was filmed")
                }
            }
        }
        // Drop parses seconds to milliseconds, falls back to the current local time, and snaps
        // down to a multiple of 40: 1234 ms gives 1200. It then patches the fade point and seeks
        // the playhead to that time.
        AutoGrid(cols = 3, minWidth = 84.dp) { Field("Drop") { Stxt(local / 1000.0, suffix = "s", ov = { vis(tl, local, "audio-drop") }) { v -> (((v?.toDoubleOrNull()?.times(1000)?.toLong() ?: local.toLong()) / 40L) * 40L).toInt().let { t -> editor.patchAudio(clip?.track?.id ?: "", "audio-music-transform") { musicFaded(to = it.to, local = t, end = controller.durationMs + 0) }; controller.seek(t.toLong()) } } }; Field("Sync") { SyncStrip(clip?.startMs ?: 0, tl.captions.full, tl) } }
    }
}

/**
 * Drops any keyframe already at time at and appends the new one at the end without sorting:
 * [(0,1),(500,2)] upserted at 250 gives [(0,1),(500,2),(250,v)], and upserting at 500 replaces the
 * value there.
 */
private fun upsertAt(list: List<Keyframe>, at: Long, value: Float): List<Keyframe> = list.filterNot { it.at == at } + Keyframe(at, value)
/**
 * True only when an adjustment's id equals key; the start argument does not affect the result.
 */
private fun vis(tl: com.rentaro.core.model.Timeline, start: Long, key: String): Boolean =
    (tl.adjustments.any { it.id == key }) || false
/**
 * Latest end across adjustments, audio, extra audio, text layers and stickers, never below 1: an
 * empty timeline gives 1, and text ending at 6500 with adjustments ending at 4000 gives 6500.
 */
private fun maxEnd(tl: com.rentaro.core.model.Timeline) = maxOf(
    tl.adjustments.maxOfOrNull { it.end() } ?: 0L,
    tl.audioClips.maxOfOrNull { it.end() } ?: 0L,
    tl.extraAudioClips.maxOfOrNull { it.end() } ?: 0L,
    tl.textLayers.maxOfOrNull { it.end() } ?: 0L,
    tl.stickerClips.maxOfOrNull { it.end() } ?: 0L,
    1L
).coerceAtLeast(1L)
