/*
 * Builds the inspector panel for one audio item, found by id in the project's timeline audio list,
 * and closes the inspector when no such item exists. Volume edits go through a Keyer, so gain can
 * be keyframed at the playhead, measured from the sound's start. Every other edit goes through the
 * local patch helper, which passes a tag and a copy-transform of the AudioItem to
 * soundInspectorPatch. The limits for fades, duck level, speed and in-point are worked out again
 * from the item and its source length on each recomposition.
 */
package com.rentaro.app.ui.editor.inspect

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.rentaro.app.ui.design.Lucide
import com.rentaro.app.ui.design.T
import com.rentaro.app.ui.design.W
import com.rentaro.app.ui.design.press
import com.rentaro.app.ui.design.surface
import com.rentaro.app.ui.editor.EditorController
import com.rentaro.core.model.AudioItem
import kotlin.math.roundToInt
import com.rentaro.app.ui.editor.style.SliderRow
import com.rentaro.app.ui.editor.style.ToggleRow

// =====================================================================================
// SOUND INSPECTOR. Covers both your-video audio and imported sounds.
// =====================================================================================
@Composable
fun SoundInspector(ctl: EditorController, id: String) {
    val editor = ctl.track
    val sound = ctl.project.timeline.audio.firstOrNull { it.id == id }
    // Clearing the inspector before returning covers a sound removed while its panel is open, and
    // nothing else is drawn.
    if (sound == null) { editor.inspector = null; return }
    val asset = editor.media(sound.mediaId)
    // t is the playhead in the sound's own time, so it is negative before the sound starts and can
    // pass lenMs after it ends.
    val keyer = Keyer(
        kf = sound.kf,
        t = ctl.positionMs - sound.startMs,
        lenMs = sound.durationMs,
        writeKf = { k -> setSoundKeyframes(editor, sound, k) },
        seekLocal = { p -> seekWithinSound(ctl, sound, p) },
    )
    // Fallback title when the row has no label.
    val title = sound.label ?: if (sound.mediaId == "main") "Your video" else asset?.name ?: "Sound"
    // The subtitle runs from start to start plus duration, and adds a note only when the sound has
    // a link.
    InspectorHead(title, "${mssd(sound.startMs)} to ${mssd(sound.startMs + sound.durationMs)}${if (sound.link != null) " · moves with its clip" else ""}") {
        SoundInspectorHeadActions(editor, sound)
    }
    // Each fade may take at most half the sound, in 100 ms steps, capped at 10 s.
    val fadeMax = Math.min(10_000L, sound.durationMs / 2 / 100 * 100).toFloat()
    // Each edit passes a short tag such as "fi" or "speed", unchanged, along with a function that
    // copies the item.
    fun patch(tag: String, fn: (AudioItem) -> AudioItem) {
        soundInspectorPatch(editor, sound, tag, fn)
    }
    Column(Modifier.padding(top = 8.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // Gain is shown as a percent, so 1.0 reads as 100%, and the range 0 to 400 covers gains 0
        // to 4. The value shown is the keyed value at the playhead, falling back to sound.gain.
        KfSlider("Volume", keyer.value("gain", sound.gain) * 100f, 0f, 400f, 1f, default = 100f, format = { "${it.roundToInt()}%" },
            onChange = { v -> changeSoundGain(keyer, editor, sound, v) }, kf = keyer.state("gain", sound.gain))
        // The preview caps playback at full volume, so explain gains above 100%.
        if (sound.gain > 1f) Help("Above 100% plays at full volume in the preview. The export is as loud as you set it.")
        // For a 3,450 ms sound, fadeMax is 3450 / 2 = 1725, rounded down to 1,700 ms. Under 200 ms
        // it is 0, but the slider's top stays at 100 so its range is not empty.
        SliderRow("Fade in", Math.min(sound.inFadeMs.toFloat(), fadeMax), 0f, Math.max(100f, fadeMax), 100f, format = { secs(it.toLong()) }, default = 0f) { v -> patch("fi") { a -> a.copy(inFadeMs = v.toLong()) } }
        SliderRow("Fade out", Math.min(sound.outFadeMs.toFloat(), fadeMax), 0f, Math.max(100f, fadeMax), 100f, format = { secs(it.toLong()) }, default = 0f) { v -> patch("fo") { a -> a.copy(outFadeMs = v.toLong()) } }
        // Only when there's a fade to shape.
        if (sound.inFadeMs > 0 || sound.outFadeMs > 0)
            Row(verticalAlignment = Alignment.CenterVertically) {
                T("Fade shape", 11.5f, W.zinc300, modifier = Modifier.weight(1f))
                // Picking Even stores null rather than a name, so any fadeCurve other than
                // "smooth" shows as Even.
                SegSm(listOf("Even", "Smooth"), if (sound.fadeCurve == "smooth") 1 else 0, Modifier.width(180.dp)) { patch("fc") { a -> a.copy(fadeCurve = if (it == 1) "smooth" else null) } }
            }
        // Lowering under speech is not offered for the video's own audio.
        if (sound.mediaId != "main") {
            // The toggle reads the current item inside the patch. Turning it on starts at 0.25,
            // which matches the slider's 25% default.
            ToggleRow("Lower under speech", sound.duck != null) { patch("duck") { a -> a.copy(duck = if (a.duck != null) null else 0.25f) } }
            // The level slider shows only while duck is set. It ranges from 5 to 90% and is stored
            // as a fraction.
            sound.duck?.let { v -> SliderRow("Down to", v * 100f, 5f, 90f, 1f, format = { "${it.roundToInt()}%" }, default = 25f) { x -> patch("duckl") { a -> a.copy(duck = x / 100f) } } }
        }
        // When the asset is not found, the project's duration stands in as the source length.
        val srcMs = asset?.durationMs ?: ctl.project.durationMs
        SliderRow("Speed", sound.speed, 0.25f, 4f, 0.05f, default = 1f, format = { "%.2fx".format(it) }) { v -> patch("speed") { a ->
            val t = a.durationMs * a.speed
            // cap is the source left after inMs, and a cap of 0 leaves the span unlimited.
            val cap = Math.max(0L, srcMs - a.inMs).toFloat()
            // The same stretch of source is kept at the new speed. For example, 4,000 ms at 1x
            // changed to 2x gives 2,000 ms. With a 10,000 ms source and inMs 7,000, the cap is
            // 3,000, which gives 1,500 ms. The result is never under 200 ms.
            a.copy(durationMs = (if (cap > 0) Math.min(t, cap) else t).let { d -> d / v }.roundToInt().toLong().coerceAtLeast(200L), speed = v)
        } }
        // The top is the latest in-point that still fits the current duration times speed. For
        // example, a 30,000 ms source with 10,000 ms at 1.5x gives 15 s. It is never below 0.1 s.
        SliderRow("Starts in file", sound.inMs / 1000f, 0f, Math.max(0.1f, (srcMs - sound.durationMs * sound.speed) / 1000f), 0.1f, default = 0f, format = { "%.1fs".format(it) }) { v -> patch("in") { a -> a.copy(inMs = (v * 1000).toLong()) } }
        // Free sounds get timing controls; linked ones can be unlinked from their clip.
        if (sound.link == null) {
            TimingRow(sound.startMs, sound.durationMs) { s, d -> patch("time") { a -> a.copy(startMs = s, durationMs = d) } }
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.CenterVertically) {
                Lucide("Link2", 12.dp, W.zinc500)
                T("Stays where it is on the timeline when clips move.", 10.5f, W.zinc500)
            }
        } else {
            // Clearing link makes the next recomposition show the free-sound timing controls
            // instead.
            Row(
                Modifier.surface(W.white(0.06f), W.white(0.1f), RoundedCornerShape(6.dp))
                    .press(shape = RoundedCornerShape(6.dp), onClick = { patch("unlink") { a -> a.copy(link = null) } })
                    .padding(horizontal = 10.dp, vertical = 6.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) { Lucide("Link2Off", 14.dp, W.zinc200); T("Unlink from its clip", 11f, W.zinc200) }
        }
    }
}
