/*
 * Edits the relight rig of a clip. A shared selection index is set before each change, so it
 * points at the light the change leaves selected. Most helpers hand the new rig and an optional
 * tag to a write callback. Removal instead patches the clip through the controller's track, so the
 * light and its keyframes go in one update. Saved presets are kept in the mines list and written
 * out with writeMine.
 */
package com.rentaro.app.ui.editor.inspect.ai

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.rentaro.app.ui.editor.EditorController
import com.rentaro.app.ui.editor.inspect.Keyer
import com.rentaro.core.ai.ClipFixes
import com.rentaro.core.ai.Relight
import com.rentaro.core.model.Light
import com.rentaro.core.model.MainClip
import com.rentaro.core.model.RelightRig
import kotlin.math.roundToInt

internal fun selectLight(i: Int, sel: MutableIntState) {
    sel.intValue = i
}

// Удаляет лампу i из рига и её ключи из клипа; выбор сдвигается на предыдущую.
internal fun removeLightAt(i: Int, controller: EditorController, clip: MainClip, sel: MutableIntState, rig: RelightRig) {
    // Moves the selection back one and never below 0: removing index 3 selects 2, and removing 0
    // keeps 0.
    sel.intValue = maxOf(0, i - 1)
    controller.track.patchClip(clip.id) { current ->
        val ai = ClipFixes.with(current.ai) {
            it.copy(relight = rig.copy(lights = rig.lights.filterIndexed { idx, _ -> idx != i }))
        }
        // Light keys are dropped by the same index in the same patch as the rig change.
        current.copy(kf = ClipFixes.dropLightKeys(current.kf, i), ai = ai)
    }
}

// Копия лампы, сдвинутая вправо (x не больше 1.5), становится выбранной.
internal fun duplicateLight(
    rig: RelightRig,
    light: Light,
    sel: MutableIntState,
    write: (RelightRig, String?) -> Unit,
) {
    // The copy is appended, so its index is the old size. A light at x 1.4 lands at 1.5, not 1.55.
    sel.intValue = rig.lights.size
    write(rig.copy(lights = rig.lights + light.copy(x = minOf(1.5f, light.x + 0.15f))), null)
}

// Сброс к пресету: встроенный, затем свой, иначе пустой риг.
private fun resetToPreset(
    rig: RelightRig,
    sel: MutableIntState,
    mines: MutableState<List<Mine>>,
    write: (RelightRig, String?) -> Unit,
) {
    sel.intValue = 0
    val base = Relight.rigFromPreset(rig.preset)
        ?: mines.value.firstOrNull { it.id == rig.preset }?.rig
        ?: Relight.CUSTOM_RIG
    // Keeps the current preset id and category even when falling back to the custom rig.
    write(base.copy(preset = rig.preset, category = rig.category), null)
}

private fun setBrightness(
    keyer: Keyer,
    rig: RelightRig,
    f: Float,
    write: (RelightRig, String?) -> Unit,
) {
    keyer.change("rl_bright", f) { v ->
        write(rig.copy(brightness = v.roundToInt().toFloat()), "bright")
    }
}

// Сохраняет текущий риг как свой пресет и сразу применяет его.
private fun saveAsMine(
    rig: RelightRig,
    controller: EditorController,
    mines: MutableState<List<Mine>>,
    category: MutableState<String>,
    write: (RelightRig, String?) -> Unit,
) {
    val id = "mine_" + System.currentTimeMillis().toString(36)
    // The name counts from the list size before adding: with two saved presets it is "Preset 3".
    mines.value = mines.value + Mine(id, "Preset ${mines.value.size + 1}", rig.copy(preset = id, category = "custom"))
    writeMine(controller.context, mines.value)
    write(rig.copy(preset = id, category = "custom"), null)
    category.value = "custom"
}
