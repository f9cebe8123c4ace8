/*
 * Lays out two parts of the editor screen. EditorTopBarSlot reads the export state and gives
 * EditorTopBar a remembered export action built by topBarAction. MainContentSlot stacks the scrub
 * row, controls, timeline and a caption area in one column, then draws SheetStack over the same
 * full-size area.
 */
package com.rentaro.app.ui.editor

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.rentaro.app.export.ExportCenter
import com.rentaro.app.ui.design.W
import com.rentaro.app.ui.design.hairline
import com.rentaro.app.ui.editor.sheets.CaptionsSheet
import com.rentaro.app.ui.editor.shell.ControlsRow
import com.rentaro.app.ui.editor.shell.EditorTopBar
import com.rentaro.app.ui.editor.shell.ScrubRow
import com.rentaro.app.ui.editor.shell.SheetStack
import com.rentaro.app.ui.editor.shell.ThumbStrip
import com.rentaro.app.ui.editor.shell.TimelineStrip
import com.rentaro.app.ui.editorscreens.tourAnchor

/**
 * Builds the top bar. Reading exportState.value here recomposes the slot whenever the export state
 * changes.
 */
@Composable
internal fun EditorTopBarSlot(
    controller: EditorController,
    onBack: () -> Unit,
    requestExport: (priorCaptioned: Float) -> Unit,
    exportState: State<ExportCenter.State>,
    priorCaptioned: MutableState<Float>,
) {
    val export = exportState.value
    // priorCaptioned is not a remember key, so if a different state object is passed later, the
    // action keeps the old one until controller or requestExport changes.
    val onExport = remember(controller, requestExport) {
        topBarAction(controller, requestExport, priorCaptioned)
    }
    EditorTopBar(controller, export, onBack, onExport)
}

/**
 * Builds the main editor area. trimEditRange.value is read during composition, so changing the
 * range recomposes the timeline.
 */
@Composable
internal fun MainContentSlot(
    controller: EditorController,
    scrubOn: Boolean,
    filmstrip: ThumbStrip,
    videoDurationUs: Int,
    trimEditRange: MutableState<FloatArray>,
) {
    // One Column from the top: ScrubRow → ControlsRow → TimelineStrip → caption panel.
    Column(
        Modifier
            .fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // ScrubRow
        Box(Modifier.tourAnchor("m-scrub"), contentAlignment = Alignment.TopStart) {
            ScrubRow(controller)
        }
        // Play and the timeline-tool rows above the timeline.
        Box(Modifier.tourAnchor("m-controls"), contentAlignment = Alignment.TopStart) {
            // The unverified count is read from the controller on each recomposition and passed to
            // the controls row.
            ControlsRow(controller, unverified = controller.unverifiedCount)
        }
        // Timeline ruler and filmstrip.
        Box(Modifier.tourAnchor("m-timeline"), contentAlignment = Alignment.TopStart) {
            TimelineStrip(controller, filmstrip, trimEditRange.value, videoDurationUs)
        }
        // Caption panel fills the remaining space when shown; otherwise a plain strip.
        val captionBear = scrubOn
        // The caption panel is shown only while scrubOn is true, and weight(1f) gives it all the
        // height left below the timeline.
        if (captionBear) {
            Box(
                Modifier.fillMaxWidth().weight(1f).background(W.docked)
                    .hairline(top = true, color = W.white(.06f)),
                contentAlignment = Alignment.TopStart,
            ) {
                CaptionsSheet(controller)
            }
        } else {
            // The plain strip takes the same remaining height, so the column layout stays the same
            // whether or not the captions are shown.
            Box(Modifier.fillMaxWidth().weight(1f).background(W.strip))
        }
    }
    // Tool sheets for the currently open tool, with no-op callbacks here.
    SheetStack(
        controller,
        controller.openTool,
        false,
        { _ -> },
        {},
        Modifier.fillMaxSize(),
    )
}
