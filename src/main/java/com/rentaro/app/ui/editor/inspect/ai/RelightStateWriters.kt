/*
 * These helpers carry values between Compose state holders and the VideoAi relight calls for one
 * clip. Light edits rebuild the rig's light list and pass the copy to writeRelight. Choosing a
 * saved mine or a preset resets the edit index to 0, then writes that rig with a null key.
 * Removing a mine updates the list state, then hands the new list to writeMine.
 */
package com.rentaro.app.ui.editor.inspect.ai

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.rentaro.app.ai.VideoAi
import com.rentaro.app.ui.editor.EditorController
import com.rentaro.core.ai.Relight
import com.rentaro.core.model.MainClip
import com.rentaro.core.model.RelightRig

// This file holds one section of the relight panel's helpers: reading panel state, writing relight
// settings to a clip, and updating lights, presets and the mine list.
private fun setText(state: MutableState<String>, s: String) { state.value = s }
private fun setIndex(state: MutableIntState, i: Int) { state.intValue = i }
private fun setMines(state: MutableState<List<Mine>>, list: List<Mine>) { state.value = list }
private fun readText(s: MutableState<String>): String = s.value
private fun readIndex(s: MutableIntState): Int = s.intValue
private fun readMines(s: MutableState<List<Mine>>): List<Mine> = s.value

// ── State writers ─────────────────────────────────────────────────────────────

internal fun writeRelight(ai: VideoAi, clip: MainClip, rig: RelightRig?, key: String?) {
    // The argument order differs here: setRelight takes the key before the rig.
    ai.setRelight(clip, key, rig)
}

private fun setLight(
    rig: RelightRig?,
    light: com.rentaro.core.model.Light?,
    i: Int,
    ai: VideoAi,
    clip: MainClip,
    newAngle: String,
    fn: (com.rentaro.core.model.Light) -> com.rentaro.core.model.Light,
) {
    // Nothing is written if the rig or the light is null. The light argument is only checked; the
    // light that fn receives comes from the rig's list.
    val r = rig ?: return
    light ?: return
    // Only index i is replaced. For example, i = 1 on three lights changes the second one. An
    // out-of-range i leaves the list unchanged but still writes.
    val newLights = r.lights.mapIndexed { idx, l -> if (idx == i) fn(l) else l }
    // For example, i = 2 and newAngle "45" give the key "rl-2-45".
    writeRelight(ai, clip, r.copy(lights = newLights), "rl-$i-$newAngle")
}

private fun updateEditPanel(ai: VideoAi, rig: RelightRig?, clip: MainClip, i: Int, editOpen: MutableIntState) {
    // A null rig or a "creative" rig clears the panel. Otherwise the panel's callback stores the
    // chosen index in editOpen.
    ai.relightPanel = (
        if (rig != null && rig.category != "creative")
            VideoAi.RelightEdit(clip.id, i) { v -> setIndex(editOpen, v) }
        else null
    )
}

private fun onTextChange(text: String, state: MutableState<String>) { setText(state, text) }
private fun onMineClick(m: Mine, editOpen: MutableIntState, ai: VideoAi, clip: MainClip) {
    setIndex(editOpen, 0)
    writeRelight(ai, clip, m.rig, null)
}
private fun removeMine(c: EditorController, mines: MutableState<List<Mine>>, m: Mine) {
    // Every mine sharing m's id is dropped, not just the first.
    setMines(mines, readMines(mines).filterNot { it.id == m.id })
    // This reads the state after the set, so writeMine receives the filtered list.
    writeMine(c.context, readMines(mines))
}
private fun applyPreset(p: Relight.Preset, ai: VideoAi, editOpen: MutableIntState, clip: MainClip) {
    setIndex(editOpen, 0)
    writeRelight(ai, clip, Relight.rigFromPreset(p.id), null)
    ai.relightArmed = null
}
