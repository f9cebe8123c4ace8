/*
 * Each body reads the clip and VideoAi fields to decide which chip is lit, then hands picks and
 * runs back to VideoAi methods. Most bodies build on ToolPanel; denoise, chroma and relight use
 * SmartChips directly, and remove-bg, retouch and relight can hand over to inspector panels. Chips
 * report a label string, and each body maps it back to an id by searching the same list, so labels
 * must be unique within a list. Some choices live on VideoAi (colorRef, rfRatio, flickMode,
 * flickLevel, trackPick), while others live in remembered local state (stabilize level, movement
 * preset), which is lost when the body leaves composition.
 */
package com.rentaro.app.ui.editor.aitools.video

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.rentaro.app.ai.VideoAi
import com.rentaro.app.ui.design.AmberButton
import com.rentaro.app.ui.design.T
import com.rentaro.app.ui.design.W
import com.rentaro.app.ui.editor.inspect.SmartChips
import com.rentaro.app.ui.editor.inspect.ai.RelightSection
import com.rentaro.app.ui.editor.inspect.ai.RemoveBgPanel
import com.rentaro.app.ui.editor.inspect.ai.RetouchPanel
import com.rentaro.core.ai.Analysis
import com.rentaro.core.ai.Relight
import com.rentaro.core.model.MainClip

// The panels of the video tool cards: the options a tool takes and the button that runs it
// through VideoAi on the clip.

/** Option chips (one on) over a run button; the column every body below shares. */
@Composable
private fun ToolPanel(
    labels: List<String>, on: String?, onPick: (String) -> Unit,
    run: String, enabled: Boolean = true, onRun: () -> Unit,
) {
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // With no labels the chip row is left out and only the button remains; setOfNotNull turns
        // a null pick into no lit chip.
        if (labels.isNotEmpty()) SmartChips(labels, setOfNotNull(on), onPick)
        AmberButton(run, Modifier.fillMaxWidth(), height = 36.dp, size = 12f, enabled = enabled, onClick = onRun)
    }
}

/**
 * Button only: auto-adjust takes no options.
 */
@Composable
internal fun AutoAdjustBody(ai: VideoAi, c: MainClip) =
    ToolPanel(emptyList(), null, {}, "Adjust the colors") { ai.autoAdjust(c) }

@Composable
internal fun ColorMatchBody(ai: VideoAi, c: MainClip) {
    // Labels count clips by their place in the whole track, skipping this one: with clips A, B, C
    // and c = B, the chips read "Clip 1" and "Clip 3".
    val others = ai.ctl.track.clips.withIndex().filter { it.value.id != c.id }
    val labels = others.map { "Clip ${it.index + 1}" }
    val picked = others.firstOrNull { it.value.id == ai.colorRef }?.let { "Clip ${it.index + 1}" }
    // The button stays disabled until a reference clip is picked; labels map back through indexOf
    // into others, which works because every index, and so every label, differs.
    ToolPanel(labels, picked, { l -> ai.colorRef = others[labels.indexOf(l)].value.id }, "Match this clip", ai.colorRef != null) {
        ai.colorMatch(c, ai.colorRef)
    }
}

@Composable
internal fun StabilizeBody(ai: VideoAi, c: MainClip) {
    // "rec" must be an id in STABILIZE_LEVELS, or the first lookup below throws on the first
    // composition.
    var level by remember { mutableStateOf("rec") }
    val levels = Analysis.STABILIZE_LEVELS
    ToolPanel(levels.map { it.name }, levels.first { it.id == level }.name, { l -> level = levels.first { it.name == l }.id }, "Stabilize") {
        ai.stabilize(c, level)
    }
}

@Composable
internal fun ReframeBody(ai: VideoAi, c: MainClip) {
    val ratios = Analysis.REFRAME_RATIOS
    // The lit chip comes from reframeShown, not rfRatio alone; a shown id missing from the list
    // lights nothing, and any pick also sets rfTouched.
    val shown = ai.reframeShown(c)
    ToolPanel(ratios.map { it.label }, ratios.firstOrNull { it.id == shown }?.label, { l ->
        ai.rfRatio = ratios.first { it.label == l }.id; ai.rfTouched = true
    }, "Reframe") { ai.reframeApply(c) }
}

@Composable
internal fun TrackBody(ai: VideoAi, c: MainClip) {
    // A pending pick for this clip switches the panel: its one chip cancels, and the button waits
    // for a selection. Otherwise the chips choose a kind, and the button is a shortcut to the face
    // kind.
    val pick = ai.trackPick
    if (pick != null && pick.clipId == c.id) {
        ToolPanel(listOf("Cancel"), null, { ai.trackCancel() }, "Start tracking", pick.sel != null) { ai.trackStart(c) }
    } else {
        val kinds = listOf("face" to "Face", "body" to "Body", "custom" to "Custom")
        ToolPanel(kinds.map { it.second }, null, { l -> ai.trackKind(c, kinds.first { it.second == l }.first) }, "Track the face") {
            ai.trackKind(c, "face")
        }
    }
}

@Composable
internal fun MovementBody(ai: VideoAi, c: MainClip) {
    val presets = Analysis.MOVE_PRESETS
    // The preset starts from the clip's saved motion preset, else the first one; remember has no
    // key, so later changes to c do not reset it.
    var preset by remember { mutableStateOf(c.ai?.cam?.motion?.preset ?: presets.first().id) }
    ToolPanel(presets.map { it.label }, presets.firstOrNull { it.id == preset }?.label, { l -> preset = presets.first { it.label == l }.id }, "Move the camera") {
        ai.movement(c, preset)
    }
}

@Composable
internal fun FlickerBody(ai: VideoAi, c: MainClip) {
    val modes = Analysis.FLICKER_MODES
    val levels = Analysis.FLICKER_LEVELS
    // Mode chips and level chips each pass only their own named argument to flickerSet; the run
    // button sits under the levels.
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        SmartChips(modes.map { it.label }, setOfNotNull(modes.firstOrNull { it.id == ai.flickMode }?.label)) { l ->
            ai.flickerSet(c, mode = modes.first { it.label == l }.id)
        }
        ToolPanel(levels.map { it.label }, levels.firstOrNull { it.id == ai.flickLevel }?.label, { l ->
            ai.flickerSet(c, level = levels.first { it.label == l }.id)
        }, "Remove flicker") { ai.flickerApply(c) }
    }
}

/** Denoise strengths on the look's one-way 0..100 scale. */
private val DENOISE = listOf("Off" to 0f, "Light" to 30f, "Medium" to 60f, "Strong" to 100f)

@Composable
internal fun DenoiseBody(ai: VideoAi, c: MainClip) {
    // A missing look or denoise key counts as 0, which lights "Off".
    val now = c.look?.get("denoise") ?: 0f
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // The nearest strength is lit: 40 is 10 from Light and 20 from Medium, so Light. On a tie
        // minByOrNull keeps the earlier entry. A pick patches the look at once, with no run
        // button.
        SmartChips(DENOISE.map { it.first }, setOfNotNull(DENOISE.minByOrNull { kotlin.math.abs(it.second - now) }?.first)) { l ->
            ai.patchLook(c.id) { it.with("denoise", DENOISE.first { d -> d.first == l }.second) }
        }
    }
}

@Composable
internal fun RemoveBgBody(ai: VideoAi, c: MainClip) = RemoveBgPanel(ai.ctl, c)

@Composable
internal fun ChromaBody(ai: VideoAi, c: MainClip) {
    val screens = listOf("Green" to "#00b140", "Blue" to "#0047bb")
    // A screen chip lights only when the key color equals its hex string exactly.
    val now = c.ai?.key?.color
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        SmartChips(screens.map { it.first }, setOfNotNull(screens.firstOrNull { it.second == now }?.first)) { l ->
            ai.keyPut(c, screens.first { it.first == l }.second)
        }
        T("Or tap the screen's color on the preview.", 10.5f, W.zinc400)
    }
}

@Composable
internal fun RetouchBody(ai: VideoAi, c: MainClip) {
    // Without beauty data only the automatic button shows; once it is set, the full retouch panel
    // takes over.
    if (c.ai?.beauty == null) ToolPanel(emptyList(), null, {}, "Retouch automatically") { ai.retouchAuto(c) }
    else RetouchPanel(ai.ctl, c)
}

@Composable
internal fun RelightBody(ai: VideoAi, c: MainClip) {
    // While relight is off, picking a rig applies that preset at once; once relight is on, the
    // full section replaces the chips.
    if (!Relight.on(c.ai?.relight)) {
        SmartChips(Relight.RIGS.map { it.name }) { l -> ai.relightPreset(c, Relight.RIGS.first { it.name == l }.id) }
    } else RelightSection(ai.ctl, c)
}
