/*
 * Shows a collapsible caption-settings section of the editor, driven by the open flag and the
 * values held in the CaptionSettingsState passed in, so they outlive recomposition. The steppers
 * edit those mutable float states and are also handed the controller. The line-count radios write
 * the state and then push the choice through StyleBind. The clean-transcript button instead reads
 * and flips a flag on the controller's project. While TouchDemo.log is set, the values are logged
 * once when the section appears and again on every change.
 */
package com.rentaro.app.ui.editor.sheets

import android.util.Log
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.unit.dp
import com.rentaro.app.ui.design.Lucide
import com.rentaro.app.ui.design.T
import com.rentaro.app.ui.design.Track
import com.rentaro.app.ui.design.W
import com.rentaro.app.ui.design.press
import com.rentaro.app.ui.editor.EditorController
import com.rentaro.app.ui.editor.style.StyleBind
import com.rentaro.app.ui.editor.touch.TouchDemo
import kotlin.math.roundToInt

// Caption settings panel: a header row that toggles the panel and an animated
// body; logs the panel's state while the touch demo is logging.
@Composable
internal fun CaptionSettings(
    controller: EditorController,
    st: CaptionSettingsState,
) {
    // Delegated to st.open, so assigning open here writes straight back into the shared state.
    var open by st.open
    val maxWords = st.maxWords
    val minDur = st.minDur
    val gap = st.gap
    val two = st.two
    // Remembered with no key, so the same StyleBind is kept for as long as this panel stays
    // composed.
    val bind = remember { StyleBind(controller) }
    // Touch-demo logging: the settings' values, and what the line-count radio marks.
    if (TouchDemo.log) {
        // Keyed on Unit, so this runs once each time the logging branch enters composition;
        // onDispose does nothing.
        DisposableEffect(Unit) {
            Log.i("RentaroTouch", "caption settings on screen: " + captionSettingsVals(st))
            onDispose { }
        }
        // A launch happens on first composition too, so entry logs twice: once here and once
        // above. bind.twoLines is read at the moment each launch runs.
        LaunchedEffect(
            open, two.value, maxWords.floatValue, minDur.floatValue, gap.floatValue,
        ) {
            Log.i("RentaroTouch", "caption settings: " + captionSettingsVals(st) +
                "; the radio marks " + (if (bind.twoLines) "Double" else "Single"))
        }
    }
    Column(Modifier.fillMaxWidth().hairBottom(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Row(
            Modifier
                .fillMaxWidth()
                .then(TouchDemo.spot(Modifier, "settings header"))
                .press(pressedBg = W.white(0.03f), shape = RectangleShape,
                    onClick = { open = !open })
                .padding(horizontal = 12.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Lucide("SlidersHorizontal", 12.dp, W.zinc500)
            T("Caption settings", 10f, W.zinc500, modifier = Modifier.weight(1f), tracking = Track.widest)
            // The chevron flips instantly to 180° when open, while the body below animates over
            // 180 ms.
            Lucide("ChevronDown", 12.dp, W.zinc500, Modifier.rotate(if (open) 180F else 0F))
        }
        // Expand and fade run together, 180 ms each; once the exit finishes, the body leaves
        // composition, so the steppers are not composed while closed.
        AnimatedVisibility(
            visible = open,
            enter = expandVertically(tween(180)) + fadeIn(tween(180)),
            exit = shrinkVertically(tween(180)) + fadeOut(tween(180)),
        ) {
            Column(Modifier.hairTop().padding(horizontal = 12.dp, vertical = 6.dp)) {
                Label("Words per screen", maxWords.floatValue.roundToInt())
                // Bounds per stepper: words 1–12 and frames 0–30 are integral, seconds 0.1–4 are
                // not. The labels round for display, e.g. a gap of 2.6 shows "3 frames", and 1.0 s
                // shows as "1.0 s" with the default locale's decimal sign.
                captionStepper(maxWords, integral = true, 1, 12, controller)
                Label("Minimum on screen", "${"%.1f".format(minDur.floatValue)} s")
                captionStepper(minDur, integral = false, 0.1f, 4f, controller)
                Label("Pause between captions", "${gap.floatValue.roundToInt()} frames")
                captionStepper(gap, integral = true, 0f, 30f, controller)
                Label("Reading mode", if (two.value) "Double" else "Single")
                Row(
                    Modifier.fillMaxWidth().padding(top = 6.dp),
                    horizontalArrangement = Arrangement.spacedBy(24.dp),
                ) {
                    // Both radios read the same boolean, so exactly one is marked; each click sets
                    // the local state before calling bind.lines.
                    lineRadio("Single · ONE WORD ON SCREEN", !two.value) {
                        two.value = false
                        bind.lines(false)
                    }
                    lineRadio("Double · TWO WORDS ON SCREEN", two.value) {
                        two.value = true
                        bind.lines(true)
                    }
                }
                Row(Modifier.fillMaxWidth().padding(top = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                    // Defaults are written to the settings' state; line count and clean transcript
                    // are left unchanged.
                    Box(Modifier.weight(1f)) { Reset("Reset to defaults action") {
                        // These reset values, 3 words, 1.0 s and 0 frames, each lie inside their
                        // stepper's bounds.
                        maxWords.floatValue = 3f
                        minDur.floatValue = 1.0f
                        gap.floatValue = 0f
                    } }
                    // Selection comes from the project, not from st. Each click copies the project
                    // with fillerCut inverted, so repeated clicks toggle it on and off.
                    BarButton("Clean transcript", selected = controller.project.tools.fillerCut, tag = "clean transcript") {
                        controller.edit { it.copy(tools = it.tools.copy(fillerCut = !it.tools.fillerCut)) }
                    }
                }
            }
        }
    }
}

// One-line summary of the caption settings' current values, for the touch log.
private fun captionSettingsVals(
    st: CaptionSettingsState,
): String =
    "open ${st.open.value}, ${st.maxWords.floatValue.roundToInt()} words, ${st.minDur.floatValue} s, ${st.gap.floatValue.roundToInt()} frames, lines ${if (st.two.value) "Double" else "Single"}"
