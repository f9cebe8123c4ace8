/*
 * Shows the inspector panel for one adjustment layer on the editor timeline and turns each control
 * into an edit on that layer through the track editor. Each action helper takes the track editor
 * and the layer, and changes the layer by its id with patchAdjustment, duplicateAdjustment or
 * removeAdjustment. The panel looks the layer up again by id on every composition, so edits show
 * up once the project's timeline has the new values.
 */
package com.rentaro.app.ui.editor.inspect

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.rentaro.app.ui.design.T
import com.rentaro.app.ui.design.W
import com.rentaro.app.ui.editor.Inspector
import com.rentaro.app.ui.editor.TrackEditor
import com.rentaro.core.model.AdjustmentLayer
import com.rentaro.core.model.LookSettings
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.platform.LocalContext
import com.rentaro.app.ui.editor.EditorController

// Saves the layer's look as a preset named after today's date and flags it as saved.
private fun savePreset(context: Context, layer: AdjustmentLayer, saved: MutableState<Boolean>) {
    AdjustPresets.save(context, "My look " + localeDate(), layer.look!!)
    saved.value = true
}

private fun duplicateAdjustmentAction(editor: TrackEditor, layer: AdjustmentLayer) {
    val newId = editor.duplicateAdjustment(layer.id)
    // If duplication returns no id, the inspector stays on the original layer.
    if (newId != null) {
        editor.inspector = Inspector.Adjustment(newId)
    }
}

private fun removeAdjustmentAction(editor: TrackEditor, layer: AdjustmentLayer) {
    // Only removes the layer; the delete button then clears the inspector itself.
    editor.removeAdjustment(layer.id)
}

// Index 1 applies the layer to everything, any other index to video only.
private fun setTargetAction(editor: TrackEditor, layer: AdjustmentLayer, idx: Int) {
    editor.patchAdjustment(layer.id) { it.copy(scope = if (idx == 1) "all" else "video") }
}

private fun setTimingAction(editor: TrackEditor, layer: AdjustmentLayer, start: Long, duration: Long) {
    editor.patchAdjustment(layer.id, "adj-time") { it.copy(startMs = start, durationMs = duration) }
}

private fun setLookAction(
    editor: TrackEditor,
    layer: AdjustmentLayer,
    lookKey: MutableState<String>,
    settings: LookSettings,
) {
    editor.patchAdjustment(layer.id, "adj-look-" + lookKey.value) { it.copy(look = settings) }
}

@Composable
fun TimingRow(startMs: Long, durationMs: Long, onChange: (Long, Long) -> Unit) {
    Row(
        modifier = Modifier.padding(top = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        T("Starts", 11f, W.Zinc400)
        ScrubBox(
            "s", startMs / 1000f, Modifier.weight(1f),
            { seconds -> onChange((seconds * 1000f).toLong().coerceAtLeast(0L), durationMs) },
            0f, 36000f, 0.1f,
        )
        T("Lasts", 11f, W.Zinc400)
        ScrubBox(
            "s", durationMs / 1000f, Modifier.weight(1f),
            { seconds -> onChange(startMs, (seconds * 1000f).toLong().coerceAtLeast(200L)) },
            0.2f, 36000f, 0.1f,
        )
    }
}

// ---- Adjustment --------------------------------------------------------------

@Composable
fun AdjustmentInspector(ctl: EditorController, id: String) {
    val editor = ctl.track
    // If the layer is gone from the timeline, for example after removal, the inspector is cleared
    // and nothing is drawn.
    val adj = ctl.project.timeline.adjustments.firstOrNull { it.id == id } ?: run { editor.inspector = null; return }
    val ctx = LocalContext.current
    // Shows the "saved" check until the look changes again.
    val saved = remember(adj.look) { mutableStateOf(false) }
    var savedAsPreset by saved
    // Saveable, so the chosen sub-tab survives configuration changes.
    val motionTab = rememberSaveable { mutableStateOf("basic") }
    val subs = lookSubTabs(adj.look).map { it.first to it.second.removeSuffix(" •") }
    val kf  = adj.kf
    // Playhead time relative to the layer's start, e.g. position 5000 with start 3000 gives 2000;
    // it is negative when the playhead is before the layer.
    val localMs = ctl.positionMs - adj.startMs
    val lenMs = adj.durationMs
    // Keyframe edits are written back to the layer under the "adj-kf" key.
    val lookKf = Keyer(kf, localMs, lenMs,
          { k ->
              editor.patchAdjustment(adj.id, "adj-kf") { it.copy(kf = k) }
          },
          {
              // Turns a layer-relative time back into timeline time, e.g. 2000 plus start 3000
              // seeks to 5000.
              ctl.seek(adj.startMs + it)
          })

    InspectorHead("Adjustment", "${mssd(adj.startMs)} to ${mssd(adj.startMs + adj.durationMs)} · on every clip under it", {
        // Shows a check after saving; the flag resets whenever adj.look changes, because the state
        // is keyed on it.
        IconBox(if (savedAsPreset) "Check" else "BookmarkPlus", adj.look != null, {
            savePreset(ctx, adj, saved)
        })
        IconBox("Copy", onClick = { duplicateAdjustmentAction(editor, adj) })
        IconBox("Trash2", onClick = {
            removeAdjustmentAction(editor, adj)
            editor.inspector = null
        })
        IconBox("X", onClick = { editor.closeInspector() })
    })
    TabRow(subs, motionTab.value) { motionTab.value = it }
    Row(Modifier.padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
        T("Applies to", 11f, W.Zinc400, modifier = Modifier.width(74.dp))
        // A scope of "all" selects index 1, any other scope index 0, matching the mapping in
        // setTargetAction.
        SegSm(listOf("Video only", "Everything"), if (adj.scope == "all") 1 else 0, Modifier.weight(1f)) { i ->
            setTargetAction(editor, adj, i)
        }
    }
    // Start and duration can be edited only on the "basic" sub-tab.
    if (motionTab.value == "basic") {
        TimingRow(adj.startMs, adj.durationMs) { start, dur ->
            setTimingAction(editor, adj, start, dur)
        }
    }
    // Any look edit clears the saved check before the new look is stored on the layer.
    LookPanel(adj.look, motionTab.value, lookKf) { look ->
        savedAsPreset = false
        editor.patchAdjustment(adj.id, "adj-look") { it.copy(look = look) }
    }
}
