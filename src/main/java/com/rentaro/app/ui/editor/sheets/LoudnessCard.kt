package com.rentaro.app.ui.editor.sheets

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import com.rentaro.app.ui.editor.aitools.AiTools
import com.rentaro.core.audio.AudioTools
import com.rentaro.core.model.SoundChain
import com.rentaro.core.model.SoundStep

/** Loudness targets to pick from, plus a button to drop the loudness step once it is applied. */
@Composable
fun loudnessCard(tools: AiTools, chain: SoundChain) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // Each option's id goes into the step, and its shown text takes the form "<label> (<lufs>
        // LUFS)".
        Opts(AudioTools.LOUDNESS_TARGETS.map { it.id to "${it.label} (${it.lufs} LUFS)" }) { id ->
            tools.processSound(SoundStep("loudness", id))
        }
        // The off button shows only while the chain holds a step of this kind, so the string must
        // match the "loudness" kind sent above.
        if (aiCardsSoundOn(chain, "loudness")) {
            Off("Turn it off (the original sound back)") { tools.soundOff() }
        }
    }
}

/** Voices to pick from, plus a button to drop the voice step once it is applied. */
@Composable
fun voiceCard(tools: AiTools, chain: SoundChain) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Opts(AudioTools.VOICES.map { it.id to it.name }) { id ->
            tools.processSound(SoundStep("voice", id))
        }
        // Same rule as loudness: the kind checked must equal "voice" as sent above.
        if (aiCardsSoundOn(chain, "voice")) {
            Off("Turn it off (the original sound back)") { tools.soundOff() }
        }
    }
}

@Composable
fun markBeatsCard(tools: AiTools) = Go("Mark the beats") { tools.markBeats() }
