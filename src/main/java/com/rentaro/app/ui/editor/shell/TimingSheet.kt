/*
 * Renders the timing sheet for the caption editor, reading its selection, lines and cut segments
 * from the EditorController and writing back only through controller calls. Lines mode yields
 * sorted caption indices and words mode the selected word; one caption or one word gets start and
 * end steppers whose values are mapped from the source clock onto the auto-cut output clock.
 * Realign buttons pass caption indices to controller.realign and close the sheet. SHIFT ALL keeps
 * a shown offset and a committed offset, and each commit runs TimelineEdits.shiftAll through
 * controller.edit, then reports the same delta to Learn.timing.
 */
package com.rentaro.app.ui.editor.shell

import android.util.Log
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.rentaro.app.ui.design.HRule
import com.rentaro.app.ui.design.Lucide
import com.rentaro.app.ui.design.T
import com.rentaro.app.ui.design.Track
import com.rentaro.app.ui.design.W
import com.rentaro.app.ui.design.Wt
import com.rentaro.app.ui.design.a
import com.rentaro.app.ui.design.press
import com.rentaro.app.ui.design.r12
import com.rentaro.app.ui.design.r8
import com.rentaro.app.ui.design.surface
import com.rentaro.app.ui.editor.EditorController
import com.rentaro.app.ui.editor.LaneMode
import com.rentaro.app.ui.editor.Selection
import com.rentaro.app.ui.editor.graphics.Spinner as GraphicsSpinner
import com.rentaro.app.ui.editor.touch.Learn
import com.rentaro.app.ui.editor.touch.TouchDemo
import com.rentaro.core.edit.TimelineEdits
import com.rentaro.core.model.MainTrack
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * Timing sheet: start/end steppers for the single selected caption (lines mode) or word
 * (words mode), realign actions for the selected and the unverified captions, and the
 * SHIFT ALL tool with a slider, ±50 ms buttons and a reset.
 */
@Composable
internal fun TimingSheet(controller: EditorController) {
    // The close action clears controller.smallSheet, which dismisses this sheet.
    SheetHeader("Clock3", { T("Timing", 15f, W.zinc100, Wt.semibold) }) { controller.smallSheet = null }
    // Identity handed to the stepper edits.
    val stepKey = remember { Any() }

    // Lines mode: the selected caption indices, sorted. A single one gets the steppers.
    val selection = controller.selection
    // Empty unless the lane is in lines mode and the selection is Selection.Lines; sorting gives
    // ascending order, so a selection of {5, 2} becomes [2, 5].
    val selectedLines = if (controller.laneMode == LaneMode.LINES) {
        (selection as? Selection.Lines)?.indices?.sorted() ?: emptyList()
    } else {
        emptyList()
    }
    // Non-null only when exactly one index is selected and it lies within controller.lines, so two
    // selected captions hide the steppers but keep the realign button.
    val singleLine = selectedLines.singleOrNull()?.let { index ->
        controller.lines.getOrNull(index)?.let { line -> index to line }
    }
    // A word can exist only in words mode and singleLine only in lines mode, so at most one of
    // them is non-null.
    val word = if (controller.laneMode == LaneMode.WORDS) controller.selectedWord() else null

    // Word and caption are exclusive here, so the singleLine!! below runs only when word is null,
    // and the if guarantees singleLine is then set.
    if (singleLine != null || word != null) {
        Row(verticalAlignment = Alignment.Top) {
            T(if (word != null) "Word: " else "Caption: ", 11f, W.zinc500)
            T(
                word?.text ?: singleLine!!.second.words.joinToString(" ") { it.text },
                11f,
                W.zinc200,
                maxLines = 1,
            )
        }
        // These are source-clock times; the steppers get them alongside the output-clock values.
        val blockStart: Long
        val blockEnd: Long
        if (word != null) {
            blockStart = word.startMs
            blockEnd = word.endMs
        } else {
            blockStart = singleLine!!.second.startMs
            blockEnd = singleLine.second.endMs
        }
        // Shown times are on the auto-cut output clock.
        val classicSegs = controller.track.segs
        // With no cut segments the source and output clocks match. The end is raised to at least
        // start + 1 so a zero-length block still maps, e.g. 1200..1200 becomes 1200..1201. Only
        // the first output span is used.
        val visualAt = if (classicSegs.isEmpty()) null else {
            MainTrack.srcSpanToOut(classicSegs, blockStart.toDouble(), max(blockEnd, blockStart + 1).toDouble())
                .firstOrNull()
        }
        // Output times are rounded to whole milliseconds, e.g. 1234.6 becomes 1235; if no span
        // comes back, the source times are shown.
        val blockStartV = visualAt?.let { Math.round(it.first) } ?: blockStart
        val blockEndV = visualAt?.let { Math.round(it.second) } ?: blockEnd

        // Every captured value is a remember key, so the lambda is rebuilt when the selection,
        // segments or shown time change instead of stepping from stale values.
        val startsMinus = remember(word, controller, stepKey, singleLine, blockStart, classicSegs, blockStartV) {
            {
                stepStartEarlier(blockStart, blockStartV, classicSegs, word, controller, stepKey, singleLine)
            }
        }
        val startsPlus = remember(word, controller, stepKey, singleLine, blockStart, classicSegs, blockStartV) {
            {
                stepStartLater(blockStart, blockStartV, classicSegs, word, controller, stepKey, singleLine)
            }
        }
        // The stepper shows the output-clock time, while the edit lambdas also receive the source
        // time.
        Stepper("Starts", blockStartV, startsMinus, startsPlus, "starts")
        // The end lambdas also key on blockStart because they pass it through to the end edits.
        val endsMinus = remember(word, controller, stepKey, singleLine, blockStart, blockEnd, classicSegs, blockEndV) {
            {
                stepEndEarlier(blockEnd, blockEndV, classicSegs, word, controller, stepKey, singleLine, blockStart)
            }
        }
        val endsPlus = remember(word, controller, stepKey, singleLine, blockStart, blockEnd, classicSegs, blockEndV) {
            {
                stepEndLater(blockEnd, blockEndV, classicSegs, word, controller, stepKey, singleLine, blockStart)
            }
        }
        Stepper("Ends", blockEndV, endsMinus, endsPlus, "ends")
        T(
            "Or drag the white grips on the selected block.",
            10.5f,
            W.zinc600,
            modifier = Modifier.padding(top = 4.dp, bottom = 12.dp),
        )
        // Divider that separates the steppers from the realign actions.
        HRule(W.white(0.07f))
    }

    // "Realign" the selected captions to their audio; words mode offers none.
    val unverified = controller.unverifiedLines()
    // While any realign is running, both realign buttons are disabled and show a spinner.
    val busy = controller.realigning.isNotEmpty()
    // Realign covers every selected caption, not only a single one.
    val target = if (word != null) emptyList() else selectedLines
    if (target.isNotEmpty()) {
        // The button turns amber when at least one target caption is unverified.
        val isUnverifiedTarget = target.any { it in unverified }
        val onRealign = remember(controller, target) {
            {
                // The sheet closes right after the realign starts, without waiting for it to
                // finish.
                controller.realign(target)
                controller.smallSheet = null
            }
        }
        Row(
            modifier = Modifier
                .padding(top = 12.dp)
                .fillMaxWidth()
                .height(44.dp)
                .surface(if (isUnverifiedTarget) W.amber500 else W.white(0.07f), null, r12)
                .press(enabled = !busy, pressScale = 0.97f, shape = r12, onClick = onRealign),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (busy) {
                GraphicsSpinner(16.dp, if (isUnverifiedTarget) W.black else W.zinc100)
            } else {
                Lucide("Wand2", 16.dp, if (isUnverifiedTarget) W.black else W.zinc100)
            }
            // Wording follows the count, e.g. 3 targets read "Realign these 3 captions".
            T(
                "  ${if (target.size == 1) "Realign this caption to the audio" else "Realign these ${target.size} captions"}",
                13f,
                if (isUnverifiedTarget) W.black else W.zinc100,
                Wt.semibold,
                maxLines = 1,
            )
        }
    }
    // Fix all unverified — the bulk version.
    if (unverified.isNotEmpty()) {
        // Sends every unverified caption index in one realign call.
        val onFixAll = remember(controller, unverified) {
            {
                controller.realign(unverified)
                controller.smallSheet = null
            }
        }
        // Dimmed to 60% opacity while busy, as well as disabled.
        Row(
            modifier = Modifier
                .padding(top = 10.dp)
                .fillMaxWidth()
                .height(44.dp)
                .alpha(if (busy) 0.6f else 1f)
                .dashedBorder(W.amber400.a(0.6f), 12.dp)
                .press(enabled = !busy, pressScale = 0.97f, shape = r12, onClick = onFixAll),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (busy) {
                GraphicsSpinner(16.dp, W.amber300)
            } else {
                Lucide("AlertTriangle", 16.dp, W.amber300)
            }
            // Pluralised by count: 1 gives "caption", 4 gives "captions".
            T(
                "  Realign all ${unverified.size} unverified caption${if (unverified.size == 1) "" else "s"}",
                13f,
                W.amber300,
                Wt.semibold,
                maxLines = 1,
            )
        }
        // A missing transcript falls through to the generic aligner message.
        val transcript = controller.project.transcript
        T(
            if (transcript != null && transcript.timingOutage) {
                "Our word timing service was down, so these got an approximate time. Realigning does not use transcription minutes."
            } else {
                "The aligner could not confirm these. Realigning tries again and does not use transcription minutes."
            },
            11f,
            W.zinc500,
            modifier = Modifier.padding(top = 6.dp),
        )
    }

    // SHIFT ALL: the coarse "everything is early/late" tool — a slider plus ±50 ms coach taps.
    Column(modifier = Modifier.padding(top = 12.dp)) {
        // The weighted empty Box pushes the hint text to the right edge.
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            T("SHIFT ALL CAPTIONS", 10f, W.zinc400, Wt.bold, tracking = Track.wider)
            Box(Modifier.weight(1f))
            T("all early or late? move every caption at once", 10f, W.zinc600, maxLines = 1)
        }
        // shiftMs is the slider and readout value; applied is the offset already written to the
        // timeline. They differ only during a drag. Both reset to 0 when this composable leaves
        // composition while earlier shifts stay in the timeline, so Reset undoes only shifts made
        // since then.
        var shiftMs by remember { mutableFloatStateOf(0f) }
        var applied by remember { mutableStateOf(0L) }
        Row(
            modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A tap commits immediately and moves the slider to match, e.g. applied 120 becomes 70
            // and the slider shows 70. The buttons set no bound, so applied can pass the slider's
            // ±500 range.
            val onDecCoach = remember(controller) {
                {
                    controller.edit { prev -> TimelineEdits.shiftAll(prev, -50L) }
                    Learn.timing(controller, -50L)
                    applied -= 50
                    shiftMs = applied.toFloat()
                    // The label uses a true minus sign to match the button text.
                    shiftLog(controller, "\u221250", applied)
                }
            }
            Box(
                modifier = Modifier
                    .height(40.dp)
                    .spotted("shift-50")
                    .surface(W.white(0.06f), null, r8)
                    .press(onClick = onDecCoach)
                    .padding(horizontal = 16.dp),
                contentAlignment = Alignment.Center,
            ) { T("\u221250 ms", 12f, W.zinc200, Wt.bold) }
            // Positive values get an explicit plus, negatives carry their own sign, and zero reads
            // "0 ms".
            val shown = shiftMs.toLong()
            val sign = if (shown > 0) "+" else ""
            T("$sign$shown ms", 13f, W.amber300)
            // Debug logging runs only when touch logging is on and the readout differs from the
            // committed shift, i.e. mid-drag. Keying the effect on shown logs once per distinct
            // value.
            if (TouchDemo.log && shown != applied) {
                LaunchedEffect(shown) { Log.i("EditorTouch", "timing shift readout while dragging: $shown ms (applied $applied ms)") }
            }
            val onIncCoach = remember(controller) {
                {
                    controller.edit { prev -> TimelineEdits.shiftAll(prev, 50L) }
                    Learn.timing(controller, 50L)
                    applied += 50
                    shiftMs = applied.toFloat()
                    shiftLog(controller, "+50", applied)
                }
            }
            Box(
                modifier = Modifier
                    .height(40.dp)
                    .spotted("shift+50")
                    .surface(W.white(0.06f), null, r8)
                    .press(onClick = onIncCoach)
                    .padding(horizontal = 16.dp),
                contentAlignment = Alignment.Center,
            ) { T("+50 ms", 12f, W.zinc200, Wt.bold) }
        }
        // Releasing the slider applies the difference between the shown and the applied shift.
        val onSlideEnd = remember(controller) {
            {
                // Only the difference is applied, e.g. applied 50 and release at 180 gives delta
                // 130, one shift of 130, and applied 180. A zero delta adds no edit, so a tap
                // without movement changes nothing.
                val delta = shiftMs.toLong() - applied
                if (delta != 0L) {
                    controller.edit { prev -> TimelineEdits.shiftAll(prev, delta) }
                    Learn.timing(controller, delta)
                    applied += delta
                }
            }
        }
        // Dragging only moves the shown value, snapped to 10 ms steps: 123.4 / 10 = 12.34, rounded
        // to 12, gives 120. The timeline changes on release.
        Slider(
            value = shiftMs,
            onValueChange = remember { { v: Float -> shiftMs = (v / 10f).roundToInt() * 10f } },
            onValueChangeFinished = onSlideEnd,
            valueRange = -500f..500f,
            colors = SliderDefaults.colors(
                thumbColor = W.amber400,
                activeTrackColor = W.amber400,
                inactiveTrackColor = W.zinc700,
                activeTickColor = Color.Transparent,
                inactiveTickColor = Color.Transparent,
            ),
            modifier = Modifier.spotted("shift slider"),
        )
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            T("earlier", 9f, W.zinc600)
            // Undoes all committed shift with one opposite shift, e.g. applied −70 gives a +70
            // edit, then both states return to 0. With nothing applied it does nothing.
            val onReset = remember(controller) {
                {
                    if (applied != 0L) {
                        controller.edit { prev -> TimelineEdits.shiftAll(prev, -applied) }
                        Learn.timing(controller, -applied)
                        applied = 0
                        shiftMs = applied.toFloat()
                    }
                }
            }
            // The Reset text itself is the tap target, between the earlier and later end labels.
            T(
                "Reset",
                10f,
                W.zinc500,
                modifier = Modifier.spotted("reset").press(onClick = onReset),
            )
            T("later", 9f, W.zinc600)
        }
    }
}
