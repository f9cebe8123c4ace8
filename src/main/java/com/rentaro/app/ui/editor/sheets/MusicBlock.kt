/*
 * Renders a row for choosing the timeline's music bed, playing it as a preview and, once a bed
 * resolves, setting its level. The current choice comes from
 * controller.project.timeline.musicChoice. The value "auto" uses the bed from Music.autoBed, and
 * any other value is looked up with Music.bed. Every selection and level change goes through
 * controller.track.editTimeline with a tag ("music-choice" or "music-level") and a copy-based
 * update. The dropdown's open flag is local remembered state, reset on dismissal and after each
 * item click.
 */
package com.rentaro.app.ui.editor.sheets

import com.rentaro.app.ui.design.Wt
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.rentaro.app.ui.design.Lucide
import com.rentaro.app.ui.design.R6
import com.rentaro.app.ui.design.T
import com.rentaro.app.ui.design.W
import com.rentaro.app.ui.design.press
import com.rentaro.app.ui.design.surface
import com.rentaro.app.ui.editor.EditorController
import com.rentaro.app.ui.editor.shell.sheetShown
import com.rentaro.core.model.Music
import kotlinx.coroutines.launch

// Music picker + auditioner + level.
@Composable
internal fun MusicBlock(controller: EditorController) {
    // The context and the remembered coroutine scope are captured during composition because the
    // play button's click lambda runs outside composition and needs both to start playback.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val timeline = controller.project.timeline
    var open by remember { mutableStateOf(false) }
    // This is computed on every recomposition, even when a fixed bed is chosen, because the "auto"
    // label shows the picked bed's name.
    val pick = Music.autoBed(controller.project)                 // the bed auto-pick would use
    // chosen can be null. The play button's enabled state and colour, and whether the level row
    // appears, all depend on it.
    val chosen = if (timeline.musicChoice == "auto") pick else Music.bed(timeline.musicChoice)

    Column(Modifier.padding(horizontal = 2.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            Lucide("Music", 14.dp, W.zinc500)
            T("Music", 10.5f, W.zinc400, Wt.Normal, Modifier.width(64.dp))
            // .flex-1.relative
            Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                // flex row · zinc-900 · border white/8 · px-6 py-4
                Row(
                    Modifier.fillMaxWidth()
                        .surface(W.zinc900, W.white(0.08f), R6)
                        .press(onClick = { open = true })
                        .padding(horizontal = 6.dp, vertical = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // "off" and "auto" are matched before falling back to chosen, so these values
                    // get fixed labels. For example, "auto" with a pick named Calm reads "Picked
                    // for this look (Calm)", and "auto" with no pick reads "Pick a track".
                    val label = when {
                        timeline.musicChoice == "off" -> "No music"
                        timeline.musicChoice == "auto" -> if (pick != null) "Picked for this look (${pick.name})" else "Pick a track"
                        else -> chosen?.label ?: "Pick a track"
                    }
                    T(label, 11f, W.zinc200, Wt.Normal, Modifier.weight(1f), maxLines = 1)
                    Lucide("ChevronDown", 12.dp, W.zinc200)
                }
                // the menu only opens while the sheet itself is shown
                DropdownMenu(open && sheetShown(), onDismissRequest = { open = false }, containerColor = W.menu) {
                    // The two special entries come first. Each is compared with musicChoice, and
                    // trailingIcon is null when it is not selected.
                    listOf("auto" to "Pick for this look", "off" to "No music").forEach { (v, l) ->
                        val sel = timeline.musicChoice == v
                        DropdownMenuItem(
                            text = { T(l, 11f, W.zinc200, FontWeight.W700) },
                            trailingIcon = if (sel) {{ Lucide("Check", 12.dp, W.indigo300) }} else null,
                            onClick = {
                                controller.track.editTimeline("music-choice") { it.copy(musicChoice = v) }
                                open = false
                            },
                        )
                    }
                    // For beds, trailingIcon is always a lambda that draws the check only when
                    // bed.id equals musicChoice.
                    Music.BEDS.forEach { bed ->
                        DropdownMenuItem(
                            text = { T(bed.label, 11f, W.zinc200, FontWeight.W700) },
                            trailingIcon = { if (timeline.musicChoice == bed.id) Lucide("Check", 12.dp, W.indigo300) },
                            onClick = {
                                controller.track.editTimeline("music-choice") { it.copy(musicChoice = bed.id) }
                                open = false
                            },
                        )
                    }
                }
            }
            // auditioner's size-6 play/stop button
            val playing = chosen != null && Audition.playing == "bed_${chosen.id}"
            // The button is disabled when chosen is null. Otherwise a click launches playMusicBed
            // in the remembered scope, so the suspend call runs off the click handler.
            Box(
                Modifier.size(24.dp)
                    .press(enabled = chosen != null, onClick = {
                        if (chosen != null) scope.launch { playMusicBed(context, chosen) }
                    }),
                contentAlignment = Alignment.Center,
            ) {
                // The icon shows "X" while Audition.playing equals "bed_" followed by the chosen
                // id, and "Play" otherwise. It is dimmed to zinc700 when there is nothing to play.
                Lucide(if (playing) "X" else "Play", 14.dp, if (chosen != null) W.zinc300 else W.zinc700)
            }
        }
        // level slider, only once a track is on
        if (chosen != null) {
            // The slider's upper bound is 2f. Each change records a "music-level" edit with the
            // new value copied into the timeline.
            LevelRow(
                icon = null, label = "Level", value = timeline.musicLevel, max = 2f,
                onChange = { v -> controller.track.editTimeline("music-level") { it.copy(musicLevel = v) } },
            )
        }
    }
}
