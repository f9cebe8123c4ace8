/*
 * Draws the side panel for one picked person-cutout stretch. The stretch comes from
 * `PersonPick.stretch`, an index into `LayerFeeds.stretches(controller)`. The panel closes itself
 * when that index no longer resolves or when something else in the editor gets picked. It shows
 * the stretch's time range and cutout status, then the layer stack: the cutout, the captions over
 * it and the clip under it. Unless the project's template forces every caption behind the person,
 * it also lists each caption with a behind/in-front switch, and every change goes through
 * `controller.toggleBehind`.
 */
package com.rentaro.app.ui.editor.touch

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.rentaro.app.ui.design.Lucide
import com.rentaro.app.ui.design.T
import com.rentaro.app.ui.design.Track
import com.rentaro.app.ui.design.W
import com.rentaro.app.ui.design.Wt
import com.rentaro.app.ui.design.a
import com.rentaro.app.ui.design.press
import com.rentaro.app.ui.editor.EditorController
import com.rentaro.app.ui.editor.Selection
import com.rentaro.app.ui.editor.inspect.Help
import com.rentaro.app.ui.editor.inspect.IconBox
import com.rentaro.app.ui.editor.inspect.InspectorHead
import com.rentaro.app.ui.editor.inspect.mssd

/**
 * The person-cutout inspector: lists the layers over the picked stretch and
 * lets each caption sit behind or in front of the person.
 */
@Composable
fun PersonInspector(controller: EditorController) {
    // With no stretch picked, the composable emits nothing at all.
    val stretchIndex = PersonPick.stretch ?: return
    // `getOrNull` turns a stale index into null instead of throwing; for example, index 3 after
    // the stretch list has shrunk to 2 entries.
    val stretch = LayerFeeds.stretches(controller).getOrNull(stretchIndex)
    if (stretch == null) {
        // Clears the stale pick before returning, so a later composition returns at the first
        // check.
        PersonPick.close()
        return
    }
    // Anything else getting picked closes this panel.
    LaunchedEffect(controller.selection, controller.graphics.selectedId, controller.track.inspector) {
        // The effect runs on first composition and again whenever one of its three keys changes.
        // So if a graphic, a track inspector, a word or a clip is already selected when the panel
        // appears, the panel closes at once.
        val busy = controller.graphics.selectedId != null ||
            controller.track.inspector != null ||
            controller.selection is Selection.Word ||
            controller.selection is Selection.Clip
        if (busy) PersonPick.close()
    }
    // The start is clamped to zero before `outMs` maps it. If `outMs` gives null, the raw
    // `startMs` is used, and that fallback is not clamped.
    val start = controller.track.outMs(stretch.startMs.coerceAtLeast(0))
        ?: stretch.startMs
    // The end goes through the same mapping with no clamp.
    val end = controller.track.outMs(stretch.endMs) ?: stretch.endMs
    // `Making` progress is a fraction that is scaled and truncated, so 0.427 shows as 42%. With no
    // cutout state, the text depends only on whether the project already has a matte.
    val status = when (val cutout = controller.cutout) {
        is EditorController.Cutout.Ready -> "Cutout ready"
        is EditorController.Cutout.Making -> "Cutout being made (${(cutout.progress * 100).toInt()}%)"
        else ->
            if (controller.project.matte == null) "Cutout starts when the video is in" else "Cutout ready"
    }

    // Caption indexes in `stretch.captions` point into this list.
    val lines = controller.lines
    // Non-null when the template puts every caption behind the person.
    val wholeName = PersonPick.wholeName(controller.project.style.templateId)
    // This flag decides both which caption rows the layer list shows and whether the toggles
    // section appears at all.
    val wholeSentence = wholeName != null
    // The padding sits after `verticalScroll`, so it scrolls with the content, while the
    // background fills the whole viewport.
    Column(
        Modifier
            .fillMaxSize()
            .background(W.styleSheet)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 12.dp)
            .padding(top = 4.dp, bottom = 16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // The subtitle joins the mapped time range and the cutout status text.
        InspectorHead(
            title = "Person cutout",
            subtitle = "${mssd(start)} to ${mssd(end)} \u00B7 $status",
            status = {
                IconBox("X", onClick = {
                    PersonPick.close(); controller.openTool = null
                })
            },
        )
        Help(
            def =
                "The person is cut out of the video and drawn over the captions behind them, so the words sit between the person and the room. The video stays under the captions.",
        )
        // Labels the stack below, which lists the cutout first, then captions, then the clip.
        T(
            "Layers here, top to bottom", 10f, W.zinc500, Wt.semibold,
            tracking = Track.wider, upper = true,
        )
        // Rows in this column mirror draw order, with the topmost layer first.
        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // The cutout layer itself, shown as the selected one.
            Row(
                Modifier
                    .fillMaxWidth()
                    .background(W.teal400.a(0.10f), RoundedCornerShape(6.dp))
                    .border(1.dp, W.teal300.a(0.5f), RoundedCornerShape(6.dp))
                    .padding(horizontal = 10.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // The cutout row is always drawn and always styled as selected; it has no press
                // handler.
                Lucide("UserRound", 14.dp, Color(0xFFCBFBF1))
                T(
                    "Person cutout", 11.5f, Color(0xFFF0FDFA), Wt.medium,
                    Modifier.weight(1f), maxLines = 1,
                )
                T("selected", 10f, W.teal300.a(0.8f), maxLines = 1)
            }
            // The captions behind the person (all of them for a whole-sentence
            // template), or the first caption when none are. Each opens its caption.
            val sitsOverCaption = stretch.captions.filter { lines.getOrNull(it)?.behind == true }
            // For example, with captions [4, 5, 6] and only 5 marked behind, `shown` is [5]. A
            // whole-sentence template shows all three.
            val shown =
                if (wholeSentence) stretch.captions else sitsOverCaption
            // When no caption is behind, only the first caption is listed, so with [4, 5, 6] that
            // is [4]. An empty stretch gives an empty list and draws no caption rows.
            val fallback = if (shown.isEmpty()) stretch.captions.take(1) else shown
            for (line in fallback) {
                // Indexes beyond the end of `lines` are skipped without drawing a row.
                val caption = lines.getOrNull(line) ?: continue
                // Tapping hands the caption index to `PersonPick.openCaption`.
                Row(
                    Modifier
                        .fillMaxWidth()
                        .background(W.white(0.03f), RoundedCornerShape(6.dp))
                        .border(1.dp, W.white(0.08f), RoundedCornerShape(6.dp))
                        .press(shape = RoundedCornerShape(6.dp)) { PersonPick.openCaption(controller, line) }
                        .padding(horizontal = 10.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    Lucide("Type", 14.dp, W.amber300)
                    T(
                        caption.words.joinToString(" ") { it.text }, 11.5f,
                        W.zinc100, modifier = Modifier.weight(1f), maxLines = 1,
                    )
                    // Under a whole-sentence template the row reads "behind" whatever the
                    // caption's own `behind` flag holds.
                    T(
                        if (wholeSentence || caption.behind) "behind" else "in front",
                        10f, W.zinc500, maxLines = 1,
                    )
                }
            }
            // The clip under the stretch; tapping opens it.
            val ownerClip = PersonPick.clipUnder(controller, start)
            // The clip row appears only when `clipUnder` finds a clip at the mapped start time.
            if (ownerClip != null) {
                Row(
                    Modifier
                        .fillMaxWidth()
                        .background(W.white(0.03f), RoundedCornerShape(6.dp))
                        .border(1.dp, W.white(0.08f), RoundedCornerShape(6.dp))
                        .press(shape = RoundedCornerShape(6.dp)) { PersonPick.openClip(controller, ownerClip.id) }
                        .padding(horizontal = 10.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    Lucide("Film", 14.dp, W.sky300)
                    // A freeze frame wins over a media name. A `mediaId` with no matching media
                    // entry falls back to "Clip", and a clip without media uses the project title,
                    // or "Your video" when that is blank.
                    val title = when {
                        ownerClip.freezeAt != null -> "Freeze frame"
                        ownerClip.mediaId != null ->
                            controller.project.timeline.media
                                .firstOrNull { it.id == ownerClip.mediaId }?.name ?: "Clip"
                        else -> controller.title.ifBlank { "Your video" }
                    }
                    T(
                        "Video: $title", 11.5f, W.zinc100,
                        modifier = Modifier.weight(1f), maxLines = 1,
                    )
                }
            }
        }
        // Under a whole-sentence template there are no toggles, only a note that names the
        // template.
        if (wholeSentence) {
            T(
                "$wholeName puts every caption behind the person. " +
                    "Pick another template in Captions to have them in front.",
                10.5f, W.zinc500, leading = 1.375f,
            )
        } else {
            T(
                "Captions in this stretch", 10f, W.zinc500, Wt.semibold,
                tracking = Track.wider, upper = true,
            )
            // Each caption in the stretch gets a row, in stretch order, skipping indexes that
            // `lines` doesn't hold.
            for (line in stretch.captions) {
                val caption = lines.getOrNull(line) ?: continue
                Row(
                    Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Two lines here, where the layer list allows one, so longer captions stay
                    // readable next to the switch.
                    T(
                        caption.words.joinToString(" ") { it.text }, 11.5f,
                        W.zinc200, modifier = Modifier.weight(1f), maxLines = 2,
                    )
                    // Behind / in front toggle; tapping the side not chosen switches the caption.
                    Row(
                        Modifier
                            .border(1.dp, W.white(0.10f), RoundedCornerShape(6.dp))
                            .padding(2.dp),
                        horizontalArrangement =
                            androidx.compose.foundation.layout.Arrangement.Start,
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Each label is paired with the `behind` value it stands for. A side is
                        // highlighted when the caption's flag equals that value.
                        listOf("Behind" to true, "In front" to false).forEach { (label, tag) ->
                            val selected = caption.behind == tag
                            // Only the side that is not chosen reacts, by passing a one-item list
                            // to `toggleBehind`. Tapping the chosen side does nothing, so a
                            // repeated tap can't flip the caption back.
                            Box(
                                Modifier
                                    .background(
                                        if (selected) W.amber400.a(0.9f) else
                                            Color.Transparent,
                                        RoundedCornerShape(4.dp),
                                    )
                                    .press(shape = RoundedCornerShape(4.dp), onClick = {
                                        if (!selected) controller.toggleBehind(listOf(line))
                                    })
                                    .padding(horizontal = 12.dp, vertical = 12.dp),
                                contentAlignment = androidx.compose.ui.Alignment.TopStart,
                            ) {
                                // The selected side gets black semibold text on amber; the other
                                // side gets muted medium text.
                                T(
                                    label, 11f,
                                    if (selected) Color.Black else W.zinc300,
                                    if (selected) Wt.semibold else Wt.medium,
                                    maxLines = 1,
                                )
                            }
                        }
                    }
                }
            }
            // Puts every caption now behind the person in front at once.
            val behindLines = stretch.captions.filter { lines.getOrNull(it)?.behind == true }
            // The bulk button needs at least two captions behind; with one, its own switch does
            // the same job. All of them go to `toggleBehind` in one call, and the label counts
            // them, for example "Put these 3 captions in front".
            if (behindLines.size > 1) {
                Box(
                    Modifier
                        .fillMaxWidth()
                        .background(W.white(0.06f), RoundedCornerShape(6.dp))
                        .press(shape = RoundedCornerShape(6.dp)) { controller.toggleBehind(behindLines) }
                        .padding(vertical = 10.dp),
                    contentAlignment = androidx.compose.ui.Alignment.Center,
                ) {
                    T(
                        "Put these ${behindLines.size} captions in front", 11.5f,
                        W.zinc100, Wt.semibold, maxLines = 1,
                    )
                }
            }
        }
    }
}
