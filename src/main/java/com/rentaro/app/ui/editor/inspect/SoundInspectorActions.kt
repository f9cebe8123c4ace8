/*
 * Supports a sound item's inspector panel. Each edit goes through TrackEditor.patchAudio under a
 * key made from "aud-" plus a field name, and replaces the AudioItem with a modified copy. The
 * head actions link the copy, delete and close icons to editor calls. Gain edits pass through the
 * Keyer before they are patched.
 */
package com.rentaro.app.ui.editor.inspect

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.rentaro.app.ui.editor.EditorController
import com.rentaro.app.ui.editor.TrackEditor
import com.rentaro.core.model.AudioItem
import com.rentaro.core.model.Keyframe

/**
 * Replaces the whole keyframe map under the key "aud-kf" rather than merging it into the existing
 * map.
 */
internal fun setSoundKeyframes(editor: TrackEditor, item: AudioItem, keyframes: Map<String, List<Keyframe>>) {
    editor.patchAudio(item.id, "aud-kf") {
        it.copy(kf = keyframes)
    }
}

// Seeks to a position given relative to the start of the item.
internal fun seekWithinSound(controller: EditorController, item: AudioItem, offsetMs: Long) {
    controller.seek(item.startMs + offsetMs)
}

/**
 * Adds the "aud-" prefix to the key, so "gain" becomes "aud-gain".
 */
internal fun soundInspectorPatch(
    editor: TrackEditor,
    item: AudioItem,
    key: String,
    update: (AudioItem) -> AudioItem
) {
    editor.patchAudio(item.id, "aud-$key", update)
}

@Composable
fun RowScope.SoundInspectorHeadActions(editor: TrackEditor, item: AudioItem) {
    val copy = remember(editor, item) {
        { editor.duplicateAudio(item.id) }
    }
    IconBox("Copy", onClick = { copy() })
    val trash = remember(editor, item) {
        { editor.removeAudio(item.id) }
    }
    IconBox("Trash2", onClick = { trash() })
    // Keyed only on editor, because closing the inspector does not use the item.
    val close = remember(editor) {
        { editor.closeInspector() }
    }
    IconBox("X", onClick = close)
}

// The slider works in percent; the stored gain is a fraction.
internal fun changeSoundGain(keyer: Keyer, editor: TrackEditor, item: AudioItem, percent: Float) {
    // A slider value of 75 gives 0.75. The callback patches the item with whatever gain the keyer
    // passes back.
    keyer.change("gain", percent / 100.0f) { gain ->
        soundInspectorPatch(editor, item, "gain") {
            it.copy(gain = gain)
        }
    }
}
