package com.rentaro.app.ui.editor.inspect

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.rentaro.app.ui.design.Lucide
import com.rentaro.app.ui.design.R6
import com.rentaro.app.ui.design.T
import com.rentaro.app.ui.design.W
import com.rentaro.app.ui.design.a
import com.rentaro.app.ui.design.press
import com.rentaro.app.ui.design.surface
import com.rentaro.app.ui.editor.EditorController
import com.rentaro.app.ui.editor.aitools.AiTools
import com.rentaro.core.model.MainClip
import com.rentaro.core.model.MainTrack
import kotlin.math.roundToInt
import com.rentaro.app.ui.editor.style.SliderRow

// Audio panel for a clip: its volume, fade in and fade out, the smart chips and the extract action.
@Composable
internal fun ClipAudioPanel(ctl: EditorController, c: MainClip, keyer: Keyer, len: Long) {
    // The track owns the clip; it is the target of every patch below and supplies the media lookup
    // for the extract button.
    val tr = ctl.track
    // The clip's gain is read on each composition, and a gain of exactly 0 is what the panel
    // treats as muted.
    val gain = MainTrack.clipGain(c)
    // Remember the last non-muted gain so unmuting restores it.
    val lastGain = remember { mutableStateOf(if (gain > 0f) gain else 1f) }
    // This runs on every recomposition, so the remembered value follows the latest audible gain; a
    // clip first shown muted unmutes to 1.
    if (gain > 0f) lastGain.value = gain
    // Fades go up to half the clip, in 100 ms steps, at most 10 s.
    val maxFade = minOf(MainTrack.FADE_MAX_MS, len / 2 / 100 * 100).toFloat()
    val muted = gain == 0f
    Column(Modifier.padding(top = 8.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Quick mute / unmute.
            Box(Modifier.size(28.dp)
                .surface(if (muted) W.amber500.a(0.1f) else W.white(0.04f),
                    if (muted) W.amber500.a(0.6f) else W.white(0.08f), R6)
                .press { patch(tr, c, "mute") { it.copy(gain = if (muted) lastGain.value else 0f) } },
                contentAlignment = Alignment.Center) {
                Lucide(if (muted) "VolumeX" else "Volume2", 14.dp, if (muted) W.amber300 else W.zinc300)
            }
            Box(Modifier.weight(1f)) {
                // The slider works in percent, 0 to 400, so the gain is multiplied by 100 for
                // display and divided by 100 before keyer.change, whose callback patches the
                // clip's gain.
                KfSlider("Volume", keyer.value("gain", gain) * 100, 0f, 400f, 1f, 100f,
                    { "${it.roundToInt()}%" }, { v -> keyer.change("gain", v / 100f) { g -> patch(tr, c, "gain") { it.copy(gain = g) } } },
                    kf = keyer.state("gain", gain))
            }
        }
        // This is shown only while gain is above 1, that is, above 100%.
        if (gain > 1f) Help("Above 100% plays at full volume in the preview. The export is as loud as you set it.")
        // With a 1250 ms clip, maxFade is 1250 / 2 = 625, then 600 after integer division by 100
        // and multiplication by 100. A stored fade longer than that is shown clamped. The upper
        // bound is at least 100 so very short clips still get a usable slider range.
        SliderRow("Fade in", minOf(c.inFadeMs.toFloat(), maxFade), 0f, maxOf(100f, maxFade), 100f, 0f, { secs(it.toLong()) },
            onChange = { v -> patch(tr, c, "fi") { it.copy(inFadeMs = v.toLong()) } })
        // This has the same bounds and clamping as the fade in, but writes outFadeMs.
        SliderRow("Fade out", minOf(c.outFadeMs.toFloat(), maxFade), 0f, maxOf(100f, maxFade), 100f, 0f, { secs(it.toLong()) },
            onChange = { v -> patch(tr, c, "fo") { it.copy(outFadeMs = v.toLong()) } })
        // Smart chips: a tap focuses the matching AI tool.
        val chips = listOf("Enhance voice", "Reduce noise", "Normalize loudness", "Voice changer", "Beat detection")
        // A processed version of the sound from the AI tools takes precedence over the clip's own
        // sound.
        val src = ctl.aiTools.processedOf(c)?.sound ?: c.sound
        // This is null when there is no sound or no recorded steps, and then no chip is lit.
        val runTool = src?.steps?.lastOrNull()?.tool
        // The chip label is found by reverse lookup of the last tool, so at most one chip is
        // active; the first matching entry wins.
        val active = setOfNotNull(AiTools.CHIP_TOOLS.entries.firstOrNull { it.value == runTool }?.key)
        // A label that has no entry in CHIP_TOOLS does nothing when tapped.
        SmartChips(chips, active) { label -> AiTools.CHIP_TOOLS[label]?.let { ctl.aiTools.focus(it) } }
        // Pull the clip's sound out onto its own row.
        if (gain > 0f && tr.media(c.mediaId)?.silent != true) {
            Row(Modifier.padding(top = 4.dp)
                .surface(W.white(0.06f), W.white(0.1f), R6)
                .press { extractAudio(ctl, c) }
                .padding(horizontal = 10.dp, vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                Lucide("Music2", 14.dp, W.zinc200)
                T("Extract audio", 11f, W.zinc200)
            }
        }
        // This help text shows even when the extract button is hidden.
        Help("Extract audio moves the clip's sound to its own row under the video, linked to the clip, so you can trim, move or fade it apart from the picture.")
    }
}
