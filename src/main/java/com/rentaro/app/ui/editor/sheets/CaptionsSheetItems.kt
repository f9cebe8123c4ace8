/*
 * Fills a lazy list with the captions sheet in a fixed order: a settings block, a header row, then
 * either the caption rows or a placeholder, then an append button. The header watches the shared
 * transcription jobs, keyed by project id, to tell whether a regeneration is running for this
 * project. When one is, the regenerate action is dimmed, disabled and shows a spinner. Each
 * caption row is drawn by the row callback given only an index into lines, so lines and the
 * callback must use the same order.
 */
package com.rentaro.app.ui.editor.sheets

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.rentaro.app.transcribe.TranscribeCenter
import com.rentaro.app.ui.design.Lucide
import com.rentaro.app.ui.design.T
import com.rentaro.app.ui.design.Track
import com.rentaro.app.ui.design.W
import com.rentaro.app.ui.design.Wt
import com.rentaro.app.ui.design.a
import com.rentaro.app.ui.design.press
import com.rentaro.app.ui.design.r12
import com.rentaro.app.ui.design.r6
import com.rentaro.app.ui.editor.EditorController
import com.rentaro.app.ui.editor.graphics.Spinner
import com.rentaro.core.model.CaptionLine
import com.rentaro.core.model.Project
import com.rentaro.core.model.ResolvedLine

/**
 * When captions is empty, EmptyCaptions is shown; when captions exist but resolve to no lines,
 * NoLines is shown. The list key is the id of each line's first word. So every ResolvedLine needs
 * at least one word, since first() throws on an empty list, and those ids must be unique across
 * lines for the lazy list to accept them.
 */
internal fun captionsSheetItems(
    captions: List<CaptionLine>,
    lines: List<ResolvedLine>,
    controller: EditorController,
    settingsState: CaptionSettingsState,
    project: Project,
    row: CaptionsSheetItemContent,
    scope: LazyListScope,
) {
    // 1. Settings block.
    scope.item { CaptionSettings(controller, settingsState) }

    // 2. Header row — captions heading, line count and the regenerate button.
    scope.item {
        Row(
            modifier = Modifier.fillMaxWidth().hairBottom().padding(horizontal = 12.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            T("Captions", 10f, W.zinc500, modifier = Modifier.weight(1f), tracking = Track.widest)
            // Hidden at zero lines; for example, three resolved lines reads "3 lines".
            if (lines.isNotEmpty()) T("${lines.size} lines", 10f, W.zinc500, maxLines = 1)

            // Subscribes to the job map, so the header recomposes whenever any project's job
            // changes.
            val jobs by TranscribeCenter.jobs.collectAsState()
            val job = jobs[project.id]
            // True only for a running job flagged as a regeneration; a running job with regenerate
            // false leaves the action enabled.
            val regenerating = job?.running == true && job.regenerate

            // Only show the regenerate affordance when there is text to replace,
            // or while a regeneration is running.
            if (captions.isNotEmpty() || regenerating) {
                // While regenerating, the row is drawn at 0.4 alpha and presses are disabled, so a
                // second regeneration can't be started from here.
                Row(
                    modifier = Modifier
                        .defaultMinSize(minHeight = 32.dp)
                        .alpha(if (regenerating) 0.4f else 1f)
                        .press(enabled = !regenerating, pressedBg = W.amber400.a(0.1f), shape = r6) {
                            // regenerateRequest is nullable; if unset, the tap does nothing.
                            controller.regenerateRequest?.invoke()
                        }
                        .padding(horizontal = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    // The same branch draws the icon and yields the text, so spinner and label
                    // always change together.
                    val label = if (regenerating) {
                        Spinner(14.dp, W.amber300.a(0.9f))
                        "Transcribing again"
                    } else {
                        Lucide("RefreshCw", 14.dp, W.amber300.a(0.9f))
                        "Regenerate with Sarvam"
                    }
                    T(label, 11f, W.amber300.a(0.9f), Wt.medium, maxLines = 1)
                }
            }
        }
    }

    // 3. Captions list.
    if (captions.isEmpty()) scope.item { EmptyCaptions() }
    else if (lines.isEmpty()) scope.item { NoLines() }
    else scope.itemsIndexed(lines, key = { _, l -> l.words.first().id }) { i, _ ->
        row.invoke(this, i)
    }

    // Added after every list branch, including the empty ones, so a caption can always be
    // appended.
    scope.item {
        // Always-available caption append affordance below the line list.
        Row(
            modifier = Modifier
                .padding(start = 8.dp, top = 3.dp, end = 8.dp, bottom = 12.dp)
                .fillMaxWidth()
                .clip(r12)
                .dashed(W.white(0.08f))
                .press(pressScale = 0.97f, shape = r12) { controller.addCaptionAtEnd() }
                .padding(vertical = 8.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Lucide("Plus", 14.dp, W.zinc600)
            T("  Add caption", 11f, W.zinc600)
        }
    }
}
