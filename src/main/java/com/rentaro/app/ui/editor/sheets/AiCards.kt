/*
 * Builds the list of cards the AI tools sheet shows for the current project, plus a small animated
 * on/off switch. aiCards reads the project, its transcript words, its edit tools and the sound
 * chain once. From those it works out each card's on, disabled and busy state, then appends the
 * cards in a fixed order: Edit cards, the cards from VideoTools, Audio cards, then Captions cards.
 * Card bodies are lambdas that capture tools, chain and counts from this composition.
 */
package com.rentaro.app.ui.editor.sheets

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

import com.rentaro.app.transcribe.TranscribeCenter
import com.rentaro.app.ui.design.W
import com.rentaro.app.ui.editor.aitools.AiCard
import com.rentaro.app.ui.editor.aitools.AiTools
import com.rentaro.app.ui.editor.aitools.VideoTools
import com.rentaro.core.edit.AutoCuts
import com.rentaro.core.plan.Tiers

/**
 * A small pill switch; the knob slides right and the track turns amber when it is on.
 */
@Composable
internal fun SmallSwitch(on: Boolean) {
    // The knob's start padding animates between 2 and 14 dp over 150 ms; 14 dp plus the 12 dp knob
    // plus 2 dp comes to 28 dp, the track width, so the knob keeps a 2 dp gap from whichever edge
    // it sits at.
    val knob by animateFloatAsState(if (on) 14f else 2f, tween(150), label = "knob")
    Box(
        Modifier
            .size(28.dp, 16.dp)
            .clip(CircleShape)
            .background(if (on) W.amber500 else W.zinc700),
        contentAlignment = Alignment.TopStart,
    ) {
        // A top padding of 2 dp plus the 12 dp knob leaves 2 dp below it in the 16 dp track, so
        // the knob sits centred vertically.
        Box(
            Modifier
                .padding(start = knob.dp, top = 2.dp)
                .size(12.dp)
                .clip(CircleShape)
                .background(W.white),
        )
    }
}

/** Every card the AI tools sheet offers for the current project. */
@Composable
internal fun aiCards(tools: AiTools): List<AiCard> {
    val project = tools.ctl.project
    // An empty list here, when there is no transcript or it has no words, is what disables the
    // filler, auto sound effects and translate cards with "Needs captions first".
    val words = project.transcript?.words.orEmpty()
    val editTools = project.tools
    // Null when no tool is running, so no card's busy comparison matches.
    val busyId = tools.busy?.id
    val needSound = tools.needSound()
    val chain = tools.soundChain()
    // The stop action given to on sound cards; it is null when there is no sound chain, so no stop
    // is offered then.
    val disableOnEdit = if (chain != null) tools::soundOff else null

    // Whether the sound chain has the given effect switched on.
    fun soundOn(id: String): Boolean = chain != null && chain.has(id)

    // What each pause cut would take out, at the mode and minimum the user has chosen.
    val counts = remember(words, editTools.pauseMode, editTools.pauseMinMs) {
        // Recounts only when the words, pause mode or pause minimum change; other edit tool
        // changes reuse the last counts.
        AutoCuts.cutCounts(words, AutoCuts.countMinMs(editTools))
    }

    val cards = mutableListOf<AiCard>()

    // Unlike the other cards built here, this one never gets a disabled reason. It counts as on
    // for any pause mode other than "off".
    cards += AiCard(
        id = "pauses",
        group = "Edit",
        name = "Remove pauses",
        icon = "Scissors",
        desc = "Cuts the silences out of your talk. Natural keeps your rhythm, Tight also cuts every " +
            "um, Custom cuts every pause over your minimum.",
        on = editTools.pauseMode != "off",
        note = tools.pauseNote(),
        body = {
            PausesBody(tools, counts.pauses)
        },
    )
    // On when either hesitation cutting or repetition cutting is set.
    cards += AiCard(
        id = "fillers",
        group = "Edit",
        name = "Remove filler words",
        icon = "Scissors",
        desc = "Cuts the ums and uhs (Hesitation) and the words said twice in a row (Repetition) out of your talk.",
        disabled = if (words.isEmpty()) "Needs captions first" else null,
        on = editTools.fillerCut || editTools.repeatCut,
        body = { aiCardsFillers(counts, editTools, tools) },
    )
    // Whatever needVideo returns is used as the disabled reason as it is.
    cards += AiCard(
        id = "split_scenes",
        group = "Edit",
        name = "Split scenes",
        icon = "SplitSquareHorizontal",
        desc = "Finds where the footage cuts to another shot and splits " +
            "${tools.targetLabel()} there.",
        disabled = tools.needVideo(),
        busy = busyId == "split_scenes",
        body = { aiCardsSplit(tools) },
    )

    // The video cards go into the list after the three Edit cards and before the Audio ones.
    cards += VideoTools.cards(tools)
    // The sound cards share one reason to be disabled; the stop action only shows on effects that are on.
    cards += AiCard(
        id = "reduce_noise",
        group = "Audio",
        name = "Reduce noise",
        icon = "Waves",
        desc = "Takes out hiss, hum, fans and room noise, keeping the voice.",
        disabled = needSound,
        on = soundOn("reduce_noise"),
        busy = busyId == "reduce_noise",
        onOff = if (soundOn("reduce_noise")) disableOnEdit else null,
        body = { SoundBody(tools, chain, "reduce_noise") },
    )
    cards += AiCard(
        id = "enhance_voice",
        group = "Audio",
        name = "Enhance voice",
        icon = "Mic",
        desc = "Studio voice: noise out, rumble cut, clearer, levelled and loud.",
        disabled = needSound,
        on = soundOn("enhance_voice"),
        busy = busyId == "enhance_voice",
        onOff = if (soundOn("enhance_voice")) disableOnEdit else null,
        body = { SoundBody(tools, chain, "enhance_voice") },
    )
    cards += AiCard(
        id = "loudness",
        group = "Audio",
        name = "Normalize loudness",
        icon = "Volume2",
        desc = "Brings the sound to the loudness short video apps play at.",
        disabled = needSound,
        on = soundOn("loudness"),
        busy = busyId == "loudness",
        onOff = if (soundOn("loudness")) disableOnEdit else null,
        body = { SoundBody(tools, chain, "loudness") },
    )
    cards += AiCard(
        id = "voice",
        group = "Audio",
        name = "Voice changer",
        icon = "AudioLines",
        desc = "Higher, deeper, a robot, a radio, a big hall and more.",
        disabled = needSound,
        on = soundOn("voice"),
        busy = busyId == "voice",
        onOff = if (soundOn("voice")) disableOnEdit else null,
        body = { SoundBody(tools, chain, "voice") },
    )
    // This card has no on state and no stop action; only its busy flag tracks a run.
    cards += AiCard(
        id = "beats",
        group = "Audio",
        name = "Beat detection",
        icon = "Drum",
        desc = "Marks the beats of the music on the timeline, to cut on.",
        disabled = needSound,
        busy = busyId == "beats",
        body = { markBeatsCard(tools) },
    )
    cards += AiCard(
        id = "auto_sfx",
        group = "Audio",
        name = "Auto sound effects",
        icon = "AudioWaveform",
        desc = "Puts whooshes, pops and hits on the moments that need them.",
        disabled = if (words.isEmpty()) "Needs captions first" else null,
        on = tools.hasAutoSfx(),
        body = { AutoSoundsCardContent(tools) },
    )

    // Transcribing again needs captions, no other transcription running for the project and a plan that allows it.
    val regenNot = when {
        // Worked case: there are words, TranscribeCenter reports this project busy and
        // tools.transcribing() is false, meaning another run holds it. The inner test is then
        // !(true && true), which is false, so the else message applies. If tools itself is the one
        // transcribing, the branch is taken and the plan is checked.
        words.isNotEmpty() && !(TranscribeCenter.busy(tools.ctl.project.id) && !tools.transcribing()) -> {
            // A missing plan is checked as "free". The card is enabled, with a null reason, only
            // when Tiers allows regeneration for the plan id.
            if (!Tiers.canRegenerateWithSarvam(tools.ctl.plan?.id ?: "free"))
                "On paid plans, once the video is transcribed" else null
        }
        else -> "On paid plans, once the video is transcribed"
    }
    // Busy comes from tools.transcribing() rather than busyId, and this card runs straight from
    // onRun instead of opening a body.
    cards += AiCard(
        id = "transcribe",
        group = "Captions",
        name = "Transcribe again",
        icon = "Captions",
        desc = "Writes the captions again with our most accurate model. " +
            "Your edits to the old ones go.",
        disabled = regenNot,
        busy = tools.transcribing(),
        onRun = tools::transcribeAgain,
    )
    cards += AiCard(
        id = "translate",
        group = "Captions",
        name = "Translate captions",
        icon = "Languages",
        desc = "Rewrites every caption in another language, on the same timing.",
        disabled = if (words.isEmpty()) "Needs captions first" else null,
        busy = busyId == "translate",
        body = { TranslateCardContent(tools) },
    )
    // A new list is built on every composition. Only the pause counts are remembered between
    // compositions.
    return cards
}
