/*
 * Composable bodies for the editor's AI tool cards. The filler card ties each detected count and
 * its cut flag to a toggle action. The split card maps an option key to a shot-change mode. The
 * sound cards send the picked option as a SoundStep to processSound, and offer a turn-off action
 * only when the chain already holds that tool. SoundBody routes by tool name, filling in an empty
 * chain when none exists yet.
 */
package com.rentaro.app.ui.editor.sheets

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import com.rentaro.app.ui.design.T
import com.rentaro.app.ui.design.W
import com.rentaro.app.ui.editor.aitools.AiTools
import com.rentaro.core.audio.AudioTools
import com.rentaro.core.edit.AutoCuts
import com.rentaro.core.edit.ShotChanges
import com.rentaro.core.model.EditTools
import com.rentaro.core.model.SoundChain
import com.rentaro.core.model.SoundStep

@Composable
fun aiCardsFillers(counts: AutoCuts.Counts, edit: EditTools, actions: AiTools) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // Each row shows its own count from counts and its own cut flag from edit, and gets its
        // own flip action.
        FillerRow("Hesitation", counts.fillers, edit.fillerCut, actions::flipFillers)
        FillerRow("Repetition", counts.repeats, edit.repeatCut, actions::flipRepeats)
    }
}

@Composable
fun aiCardsSplit(actions: AiTools) {
    // The option keys are plain strings; they pick the split mode on selection.
    Opts(
        listOf(
            "scene" to "Split by scene (fewer clips)",
            "shot" to "Split by shot (more clips)"
        )
    ) { m -> actions.splitScenes(if (m == "scene") ShotChanges.SCENE else ShotChanges.SHOT) }
}

@Composable
fun aiCardsSound(actions: AiTools, sound: SoundChain) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // The picked key becomes the step's argument, so "light" sends SoundStep("reduce_noise",
        // "light").
        Opts(listOf("light" to "Light", "strong" to "Strong")) {
            actions.processSound(SoundStep("reduce_noise", it))
        }
        // Both sound cards share soundOff, which the label ties to restoring the original sound.
        if (aiCardsSoundOn(sound, "reduce_noise")) Off("Turn it off (the original sound back)", actions::soundOff)
    }
}

@Composable
fun aiCardsEnhance(actions: AiTools, sound: SoundChain) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        T("Intensity", 10.5f, W.zinc500)
        // Each level's string is the key, and only 75 gets a different label: 75 becomes ("75",
        // "75 (default)").
        Opts(AudioTools.ENHANCE_LEVELS.map { it.toString() to (if (it == 75) "75 (default)" else it.toString()) }) {
            actions.processSound(SoundStep("enhance_voice", it))
        }
        if (aiCardsSoundOn(sound, "enhance_voice")) Off("Turn it off (the original sound back)", actions::soundOff)
    }
}

/** Whether [chain] has the sound effect [tool] switched on. */
internal fun aiCardsSoundOn(chain: SoundChain?, tool: String): Boolean = chain != null && chain.has(tool)

/** The body of the sound card [tool]; before any sound is processed, over an empty chain. */
@Composable
internal fun SoundBody(tools: AiTools, chain: SoundChain?, tool: String) {
    // The card bodies take a non-null chain, so an empty one with zeroed longs stands in before
    // any processing.
    val c = chain ?: SoundChain(emptyList(), 0L, 0L)
    // Any tool name other than the three listed falls through to voiceCard.
    when (tool) {
        "reduce_noise" -> aiCardsSound(tools, c)
        "enhance_voice" -> aiCardsEnhance(tools, c)
        "loudness" -> loudnessCard(tools, c)
        else -> voiceCard(tools, c)
    }
}
