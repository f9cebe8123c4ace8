/*
 * Renders the "On this video" panel, which lists every sound placed on the timeline with its time,
 * its label and the caption word it is attached to. Effective onsets come from Sfx.resolveAt over
 * the timeline's sounds and the transcript words. The rows are sorted by those onsets and shown
 * through track.outMs. Every edit goes back through the controller's track: selecting a row,
 * deleting, nudging and changing gain. Tapping a time calls controller.seek. The audition callback
 * receives a per-placement key, and the row compares Audition.playing against that same key to
 * swap its play icon for a stop square.
 */
package com.rentaro.app.ui.editor.sheets

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.rentaro.app.ui.design.Lucide
import com.rentaro.app.ui.design.T
import com.rentaro.app.ui.design.Track
import com.rentaro.app.ui.design.W
import com.rentaro.app.ui.design.Wt
import com.rentaro.app.ui.design.a
import com.rentaro.app.ui.design.hairline
import com.rentaro.app.ui.design.press
import com.rentaro.app.ui.design.r8
import com.rentaro.app.ui.design.surface
import com.rentaro.app.ui.editor.EditorController
import com.rentaro.app.ui.editor.inspect.RangeTrack
import com.rentaro.app.ui.editor.inspect.mssd
import com.rentaro.core.model.Sfx
import kotlin.math.abs
import kotlin.math.roundToInt

//  "On this video" — every placed sound, sorted by onset, with the caption word
//  it is on, and Audition / Delete per row. Selecting a row shows its Timing
//  and Volume controls.

@Composable
internal fun OnThisVideo(controller: EditorController, audition: (String, String, Float) -> Unit) {
    val track = controller.track
    val timeline = controller.project.timeline
    // A project with no transcript gives an empty word list, so no row can find an anchor word.
    val words = controller.project.transcript?.words.orEmpty()
    // This is looked up by instance id. Any id it lacks falls back to the stored atMs, both when
    // sorting and when displaying.
    val effective = Sfx.resolveAt(timeline.sfx, words)
    Column(
        modifier = Modifier.fillMaxWidth().padding(top = 12.dp).hairline(top = true, color = W.white(0.06f)).padding(top = 10.dp),
    ) {
        T("On this video · ${timeline.sfx.size}", 10f, W.zinc500, Wt.bold, Modifier.padding(start = 2.dp, bottom = 6.dp), tracking = Track.widest)
        if (timeline.sfx.isEmpty()) {
            T("Press + on a sound to place it at the playhead, or open a caption word's menu and pick a sound for it. On a computer you can also drag one onto the timeline.", 10.5f, W.zinc600, modifier = Modifier.padding(horizontal = 2.dp), leading = 1.375f)
        }
        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // The sort key and the shown time use the same fallback, so the list order matches the
            // times on screen. For example, a cue stored at 2000 but resolved to 1500 sorts ahead
            // of one at 1800.
            timeline.sfx.sortedBy { effective[it.id] ?: it.atMs }.forEach { instance ->
                val at = effective[instance.id] ?: instance.atMs
                // When track.outMs returns null, the raw effective time is shown. The seek on the
                // time label uses this displayed value as well.
                val display = track.outMs(at) ?: at
                // The anchor is non-null only when wordId is set and that id still matches a
                // transcript word. A stale id hides both the word suffix and the "Back on" link.
                val anchor = instance.wordId?.let { id -> words.firstOrNull { it.id == id } }?.text
                // Selection is a single id held on the track, so at most one row shows its Timing
                // and Volume controls.
                val selected = instance.id == track.soundId
                Column(
                    modifier = Modifier.fillMaxWidth()
                        .surface(if (selected) W.sky400.a(0.08f) else Color.Transparent, if (selected) Color(0xFF74D4FF).a(0.5f) else W.white(0.06f), r8)
                        .press { track.soundId = instance.id }
                        .padding(horizontal = 8.dp, vertical = 6.dp),
                ) {
                    // Row 1: time · name · word · audition · delete
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                        T(mssd(display), 10f, W.zinc500, modifier = Modifier.press { controller.seek(display) }, mono = true)
                        Row(modifier = Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically) {
                            // The word suffix appears only for anchored cues, and a null offsetMs
                            // is passed as 0.
                            T(
                                track.sfxLabel(instance) + (anchor?.let { " · " + Sfx.onWord(instance.offsetMs ?: 0L, it) } ?: ""),
                                11f, W.zinc200, modifier = Modifier.weight(1f, fill = false), maxLines = 1,
                            )
                            // Cues with the auto flag get a small badge after the label.
                            if (instance.auto) T("auto", 9f, W.violet300, modifier = Modifier.padding(start = 4.dp))
                        }
                        // This key must match the one passed to audition below. Otherwise the row
                        // would never switch to the stop square while its own sound plays.
                        val playing = Audition.playing == "placed_${instance.id}"
                        // Plays this placement's sound at its own gain, under the key the row watches.
                        Box(modifier = Modifier.size(36.dp).padding(vertical = 0.dp).press { audition("placed_${instance.id}", instance.sfxId, instance.gain) }, contentAlignment = Alignment.Center) {
                            if (playing) Box(Modifier.size(10.dp).background(W.zinc500)) else Lucide("Play", 12.dp, W.zinc500)
                        }
                        Box(modifier = Modifier.size(36.dp).press { track.removeSfx(instance.id) }, contentAlignment = Alignment.Center) { Lucide("Trash2", 12.dp, W.zinc500) }
                    }
                    if (selected) {
                        // Timing: nudge back / forward, and a way back onto the
                        // caption word once the cue has moved off it.
                        Row(modifier = Modifier.padding(top = 6.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                            T("Timing", 10f, W.zinc500, modifier = Modifier.width(44.dp))
                            // Each press moves the cue by 100 ms, earlier on this button and later
                            // on the next.
                            Box(Modifier.surface(Color.Transparent, W.white(0.08f), RoundedCornerShape(4.dp)).press { track.nudgeSfx(instance.id, -100L) }.padding(10.dp), contentAlignment = Alignment.TopStart) { Lucide("ChevronLeft", 12.dp, W.zinc400) }
                            Box(Modifier.surface(Color.Transparent, W.white(0.08f), RoundedCornerShape(4.dp)).press { track.nudgeSfx(instance.id, 100L) }.padding(10.dp), contentAlignment = Alignment.TopStart) { Lucide("ChevronRight", 12.dp, W.zinc400) }
                            // The link shows only for anchored cues whose offset is at least 5 ms
                            // either way. After one back nudge the offset is -100, so the link
                            // appears. An offset of 3 keeps it hidden. Tapping it passes null to
                            // nudgeSfx instead of a step.
                            if (anchor != null && abs(instance.offsetMs ?: 0L) >= 5L) {
                                T(
                                    "Back on “$anchor”", 10f, W.sky300,
                                    maxLines = 1, modifier = Modifier.padding(start = 4.dp).press { track.nudgeSfx(instance.id, null) },
                                )
                            }
                        }
                        // Volume for this placement.
                        Row(modifier = Modifier.padding(top = 6.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            T("Volume", 10f, W.zinc500, modifier = Modifier.width(44.dp))
                            // The slider runs from 0 to 1.5. Each change is patched into this
                            // instance under a key string built from its id.
                            RangeTrack(instance.gain, 0f, 1.5f, { g -> track.patchSfx(instance.id, "gain-${instance.id}") { it.copy(gain = g) } }, Modifier.weight(1f))
                            // The gain is shown as a rounded percentage, so 1.5 reads 150% and
                            // 0.734 reads 73%.
                            T("${(instance.gain * 100f).roundToInt()}%", 10f, W.zinc500, modifier = Modifier.width(36.dp), mono = true, align = TextAlign.End)
                        }
                    }
                }
            }
        }
    }
}
