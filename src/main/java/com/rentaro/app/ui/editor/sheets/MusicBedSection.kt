/*
 * Renders the editor's music-bed section. A dropdown sets the timeline's musicChoice to "off", to
 * "auto" (a bed derived from the timeline's look), or to one of the Music.BEDS ids. A side button
 * and a ducking toggle sit alongside it. Every change goes through controller.track.editTimeline
 * as a copy of the current timeline, and the passed-in timeline is read back to label the button
 * and highlight the chosen item.
 */
package com.rentaro.app.ui.editor.sheets

import androidx.compose.foundation.layout.Box
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.rentaro.app.ui.design.T
import com.rentaro.app.ui.design.W
import com.rentaro.app.ui.editor.EditorController
import com.rentaro.core.model.Music
import com.rentaro.core.model.Timeline
import kotlinx.coroutines.launch

/**
 * The reduceDucking flag only changes the ducking toggle's quiet flag and hint text. The section's
 * other controls ignore it.
 */
@Composable
private fun MusicBlock(controller: EditorController, timeline: Timeline, reduceDucking: Boolean) {
    // Remembered across recompositions. True keeps the dropdown open, and every enabled item
    // resets it to false after its edit.
    var expanded by remember { mutableStateOf(false) }
    // The scope is tied to this composition, so work launched from the side button is cancelled
    // when the section leaves the screen.
    val scope = rememberCoroutineScope()
    val context = androidx.compose.ui.platform.LocalContext.current
    // This is null when the timeline has no look. It decides both the "Auto" label suffix and
    // whether the auto menu item can be picked.
    val autoBed = timeline.look?.let { Music.pickAutoBed(it) }
    // Each call flips duckVoiceover. The trailing Unit makes the lambda evaluate to Unit whatever
    // editTimeline returns.
    val toggleDuck = {
        controller.track.editTimeline { t ->
            t.copy(duckVoiceover = !t.duckVoiceover)
        }
        Unit
    }

    Section(title = "♪ Music bed", hint = "a shipped background loop under the whole edit — texture, not a scoring engine") {
        androidx.compose.foundation.layout.Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = androidx.compose.foundation.layout.Arrangement
                .spacedBy(Spacing.sm),
        ) {
            Box(modifier = Modifier.weight(1f)) {
                // An "off" choice shows "Off". An "auto" choice with a bed labelled X shows "Auto
                // · X", or just "Auto" without a bed. Any other id is looked up with findBed and
                // falls back to "Music" when no bed matches.
                GhostButton(
                    label =
                        when (timeline.musicChoice) {
                            "off" -> "Off"
                            "auto" ->
                                "Auto" +
                                    (
                                        autoBed
                                            ?.let
                                            {
                                                " · " + it.label
                                            } ?: ""
                                    )

                            else ->
                                Music.findBed(timeline.musicChoice)?.label ?: "Music"
                        },

                    onClick = { expanded = true },
                )
                DropdownMenu(
                    expanded = expanded,
                    onDismissRequest = { expanded = false },
                ) {
                    // Choosing off leaves musicLevel as it was, so a later pick restores that
                    // level.
                    DropdownMenuItem(
                        onClick = {
                            controller.track.editTimeline { it.copy(musicChoice = "off") }
                            expanded = false
                        },
                        text = {
                            T("Off", 12f, W.Zinc200)
                        },
                    )
                    if (autoBed != null) {
                        DropdownMenuItem(
                            onClick = {
                                controller.track.editTimeline {
                                    // A level of 0 or below is raised to 1.0 so the chosen bed is
                                    // audible. For example, a level of 0 becomes 1.0, while 0.6
                                    // stays 0.6.
                                    it.copy(
                                        musicChoice = "auto",
                                        musicLevel = if (it.musicLevel <= 0f) 1.0f else it.musicLevel,
                                    )
                                }
                                expanded = false
                            },
                            text = {
                                T(
                                    "Picked for this look (${autoBed.name})",
                                    12f,
                                    if (timeline.musicChoice == "auto") {
                                        W.Sky300
                                    } else {
                                        W.Zinc200
                                    },
                                )
                            },
                        )
                    } else {
                        // This item is shown disabled when there is no look, so "auto" cannot be
                        // chosen from the menu.
                        DropdownMenuItem(
                            text = { Text("No look picked", color = W.Zinc500) },
                            onClick = {},
                            enabled = false,
                        )
                    }
                    // There is one item per shipped bed, with the same level rule as the auto
                    // item. The item whose id equals musicChoice is tinted Sky300.
                    Music.BEDS.forEach { b ->
                        DropdownMenuItem(
                            onClick = {
                                controller.track.editTimeline {
                                    it.copy(
                                        musicChoice = b.id,
                                        musicLevel = if (it.musicLevel <= 0f) 1f else it.musicLevel,
                                    )
                                }
                                expanded = false
                            },
                            text = {
                                T(
                                    b.label,
                                    12f,
                                    if (timeline.musicChoice == b.id) {
                                        W.Sky300
                                    } else {
                                        W.Zinc200
                                    },
                                )
                            },
                        )
                    }
                }
            }
            // This button does nothing without an auto bed. Otherwise it launches
            // musicBlockCoroutine with the context and that bed.
            GhostButton(
                label = "⎘",
                onClick = {
                    if (autoBed != null) {
                        scope.launch {
                            musicBlockCoroutine(context, autoBed)
                        }
                    }
                },
            )
        }
        // This is rendered whatever the music choice is, including "off".
        musicBlockChild1(controller, timeline)
        // The toggle is hidden while the music is off. Its hint switches text on reduceDucking.
        if (timeline.musicChoice != "off") ToggleRow(
                label = "Duck under my voice",
                checked = timeline.duckVoiceover,
                onChange = toggleDuck,
                quiet = reduceDucking,
                hint =
                if (reduceDucking) {
                    "Reduce-transcription is on — ducking stays off"
                } else {
                    "drops the music under your voice on export"
                },
            )
    }
}
