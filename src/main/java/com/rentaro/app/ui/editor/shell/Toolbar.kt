/*
 * Builds the editor's bottom bar, which shows either a scrolling row of editor tools or a row of
 * actions for whatever is selected. BottomBar reads the controller's selection, plus the track's
 * selected sound or layer, and derives a key from them. When that key changes, the bar animates
 * from one panel to the next. Inside the panel it picks ToolsRow or SelectionRow. SelectionRow
 * pairs a back button and label with a button list built by captionButtons, wordButtons,
 * soundButtons, layerButtons or clipButtons, and each button's action calls back into the
 * controller or its track.
 */
package com.rentaro.app.ui.editor.shell

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp
import com.rentaro.app.transcribe.TranscribeCenter
import com.rentaro.app.ui.design.Lucide
import com.rentaro.app.ui.design.R8
import com.rentaro.app.ui.design.T
import com.rentaro.app.ui.design.W
import com.rentaro.app.ui.design.Wt
import com.rentaro.app.ui.design.a
import com.rentaro.app.ui.design.hairline
import com.rentaro.app.ui.design.press
import com.rentaro.app.ui.design.surface
import com.rentaro.app.ui.editor.EditorController
import com.rentaro.app.ui.editor.LaneMode
import com.rentaro.app.ui.editor.Mode
import com.rentaro.app.ui.editor.Selection
import com.rentaro.app.ui.editor.SmallSheet
import com.rentaro.app.ui.editor.StyleTab
import com.rentaro.app.ui.editor.Tool
import com.rentaro.core.edit.LayerRows
import com.rentaro.core.edit.TimelineEdits

/** Fade the right edge so the tool row signals "more to the right". */
private fun Modifier.fadeRight(): Modifier =
    this.graphicsLayer { compositingStrategy = CompositingStrategy.Offscreen }
        .drawWithContent {
            // Content is drawn first, then the gradient rectangle is drawn with DstIn, so the
            // gradient's alpha masks what is already drawn. The Offscreen compositing strategy set
            // above keeps that blend inside this layer, so it does not cut into whatever lies
            // behind the row.
            drawContent()
            // The gradient stays opaque until 82% of the width and then fades to transparent. For
            // example, at 500px wide, content is fully visible up to 410px and fades out between
            // 410px and 500px.
            drawRect(
                Brush.horizontalGradient(
                    0.82f to Color.Black,
                    1f to Color.Transparent,
                    startX = 0f,
                    endX = size.width
                ),
                blendMode = BlendMode.DstIn
            )
        }

/**
 * aiEditOn is passed down to ToolsRow, where it decides whether the AI_EDIT tool is listed.
 */
@Composable
fun BottomBar(ctl: EditorController, aiEditOn: Boolean = false) {
    Box(
        Modifier
            .fillMaxWidth()
            .background(W.bar)
            .hairline(top = true, color = W.white(0.08f))
            .navigationBarsPadding(),
        contentAlignment = Alignment.TopStart
    ) {
        val selection = ctl.selection
        // A selected sound is only looked up when the controller has no selection of its own.
        val sfxObj = if (selection == Selection.None) ctl.track.selectedSfx() else null
        // A layer is only looked up when there is no controller selection and no selected sound,
        // so a sound wins over a layer.
        val layerObj = if (selection == Selection.None && sfxObj == null) ctl.track.selectedLayer() else null
        // Keyed by the selected sound or layer, otherwise by the kind of selection.
        val panelKey: Any = when {
            // The sound or layer id is part of the key, so switching between two sounds replays
            // the transition. The else branch keys on the selection's class, so changing which
            // lines are selected inside Selection.Lines does not animate.
            sfxObj != null -> "sound:${sfxObj.id}"
            layerObj != null -> "layer:${layerObj.key}"
            else -> selection::class
        }
        // The entering panel fades in over 200ms while sliding up from one ninth of its height
        // below. The leaving panel fades out in only 80ms. The content lambda ignores its state
        // argument and reads the controller and the captured sound and layer instead.
        AnimatedContent(
            targetState = panelKey,
            transitionSpec = {
                (fadeIn(tween(200)) + slideInVertically(tween(200)) { it / 9 }) togetherWith
                    fadeOut(tween(80))
            },
            label = "bar"
        ) { _ ->
            val sel = ctl.selection
            val sfx = sfxObj
            val layer = layerObj
            // The selection bar needs three things: no open tool, something selected, and list
            // focus off. If any one fails, the tool row is shown instead.
            val showSelectionBar =
                ctl.openTool == null && (sel != Selection.None || sfx != null || layer != null) &&
                    !ctl.listFocus
            // A line selection in word lane mode keeps the tool row.
            if (!showSelectionBar || (sel is Selection.Lines && ctl.laneMode == LaneMode.WORDS)) {
                ToolsRow(ctl, aiEditOn)
            } else {
                when (sel) {
                    // When the controller selection is None, the bar can only be showing because
                    // of a sound or a layer. Their back actions clear the track's sound id or its
                    // layer rather than calling the default clearSelection.
                    Selection.None -> when {
                        sfx != null -> SelectionRow(ctl, ctl.track.sfxLabel(sfx), soundButtons(ctl, sfx.id)) { ctl.track.soundId = null }
                        layer != null -> SelectionRow(ctl, layerLabel(ctl, layer), layerButtons(ctl, layer)) { ctl.track.clearLayer() }
                        else -> {}
                    }
                    is Selection.Lines -> {
                        val n = sel.indices.size
                        // Several lines show their count, and one line shows its 1-based index.
                        // For example, indices [4] give "#5", while [2, 5, 7] give "3".
                        val label = if (n > 1) "$n" else "#${sel.indices.first() + 1}"
                        SelectionRow(ctl, label, captionButtons(ctl))
                    }
                    is Selection.Word -> {
                        val w = ctl.selectedWord()
                        // If no word is resolved, the label is empty, and wordButtons also returns
                        // no buttons.
                        SelectionRow(ctl, w?.text ?: "", wordButtons(ctl))
                    }
                    is Selection.Clip -> SelectionRow(ctl, "Clip ${sel.index + 1}", clipButtons(ctl))
                }
            }
        }
    }
}

@Composable
private fun ToolsRow(controller: EditorController, aiTool: Boolean) {
    Row(
        Modifier
            .fillMaxWidth()
            .fadeRight()
            .horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        // Transcription jobs are keyed by project id, so only a running job for this project
        // counts.
        val jobs by TranscribeCenter.jobs.collectAsState()
        val job = jobs[controller.project.id]
        val transcribing = job != null && job.running
        // AI_EDIT is dropped unless aiTool is true, and MOVE_VIDEO is dropped while this project
        // is transcribing. The remaining tools keep their Tool.entries order.
        Tool.entries.filter { !(it == Tool.AI_EDIT && !aiTool) && !(it == Tool.MOVE_VIDEO && transcribing) }.forEach { tool ->
            val active = controller.openTool == tool ||
                (tool == Tool.POSITION && controller.mode == Mode.POSITION) ||
                (tool == Tool.MOVE_VIDEO && controller.mode == Mode.MOVE_VIDEO) ||
                (tool == Tool.CAPTIONS && controller.listFocus)
            // key(tool) ties each item's composition to its tool, so an entry disappearing from
            // the filter does not shift state onto its neighbours.
            key(tool) { ToolItem(tool, active, controller) }
        }
    }
}

@Composable
private fun ToolItem(tool: Tool, active: Boolean, controller: EditorController) {
    // The icon uses amber when active. The label below uses a slightly dimmer zinc shade than the
    // icon when inactive.
    val col = if (active) W.amber400 else W.zinc300
    Column(
        Modifier
            .size(68.dp, 56.dp)
            .press(pressedBg = W.white(0.05f), shape = RectangleShape) { controller.tapTool(tool) },
        verticalArrangement = Arrangement.spacedBy(4.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // 36×28 rounded icon box.
        Box(
            Modifier
                .size(36.dp, 28.dp)
                .surface(if (active) W.amber400.a(0.15f) else Color.Transparent, null, R8),
            contentAlignment = Alignment.Center
        ) { Lucide(tool.icon, 20.dp, color = col, stroke = if (active) 2.1f else 1.7f) }
        T(
            tool.label, 10.5f, if (active) W.amber400 else W.zinc400, Wt.medium,
            leading = 1f, maxLines = 1
        )
    }
}

/**
 * onBack defaults to clearing the controller's selection, and sound and layer rows override it.
 */
@Composable
private fun SelectionRow(controller: EditorController, label: String, buttons: List<TB>, onBack: () -> Unit = { controller.clearSelection() }) {
    Row(
        Modifier.fillMaxWidth().height(56.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Back button with a hairline on the right.
        Row(
            Modifier
                .height(56.dp)
                .hairline(color = W.white(0.06f), right = true)
                .press(shape = RectangleShape, onClick = onBack)
                .padding(start = 10.dp, end = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Lucide("ChevronLeft", 16.dp, color = W.zinc300)
            T(
                label, 11f, W.amber300, Wt.bold,
                Modifier.widthIn(max = 64.dp),
                maxLines = 1
            )
        }
        // weight(1f) gives the buttons the width left after the back button. fadeRight sits before
        // horizontalScroll, so the fade stays at the visible right edge while the content scrolls
        // beneath it.
        Row(
            Modifier
                .weight(1f)
                .fadeRight()
                .horizontalScroll(rememberScrollState())
        ) { buttons.forEach { b -> ToolButton(b) } }
    }
}

@Composable
private fun ToolButton(tb: TB) {
    // Colour precedence is disabled, then on, then tone. A disabled danger button draws zinc600,
    // and an enabled danger button that is on draws black over the amber fill.
    val col = when {
        !tb.enabled -> W.zinc600
        tb.on -> W.black
        tb.tone == Tone.DANGER -> W.rose300
        tb.tone == Tone.WARN -> W.amber300
        else -> W.zinc200
    }
    Box(
        // Each button is a full-height column; its active state is a filled rounded rectangle.
        Modifier
            .widthIn(min = 60.dp)
            .height(56.dp)
            .press(enabled = tb.enabled, pressedBg = W.white(0.06f), shape = RectangleShape, onClick = tb.action)
            .padding(horizontal = 2.dp),
        contentAlignment = Alignment.Center
    ) {
        Column(
            Modifier
                // The active fill sits around the icon and its label.
                .surface(if (tb.on) W.amber400 else Color.Transparent, null, R8)
                .padding(horizontal = 8.dp, vertical = 4.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Lucide(tb.icon, 20.dp, color = col, stroke = if (tb.on) 2.25f else 1.8f)
            T(tb.label, 10.5f, col, Wt.medium, leading = 1f, maxLines = 1)
        }
    }
}

private fun captionButtons(controller: EditorController): List<TB> {
    val sel = controller.selectedLines()
    val single = sel.size == 1
    // The first field of clipNote switches the copy and paste labels to their confirmation text.
    // The second field is appended after "Pasted on".
    val copied = controller.clipNote?.first == "copy"
    val pasted = controller.clipNote?.first == "paste"
    // The Timing button is flagged when any selected line appears in the controller's unverified
    // lines.
    val unverified = sel.any { it in controller.unverifiedLines() }
    // Buttons that do not apply are written as null and removed by filterNotNull. Edit text
    // appears only for exactly one selected line. Paste needs both a stored style and a non-empty
    // selection. Behind is on only when every selected line is behind; the isNotEmpty guard stops
    // an empty selection counting as all behind. When unverified, Timing switches to the wand icon
    // and the warning tone.
    return listOf(
        if (single) TB("Edit text", "Type") { controller.smallSheet = SmallSheet.EDIT_TEXT } else null,
        TB("Style", "Palette") { controller.styleTab = StyleTab.TEXT; controller.openTool = Tool.STYLE },
        TB("Move", "Move") { controller.mode = Mode.POSITION },
        TB("Animate", "Orbit") { controller.styleTab = StyleTab.ANIMATION; controller.openTool = Tool.STYLE },
        TB(
            if (copied) "Copied" else "Copy style", "ClipboardCopy",
            enabled = sel.isNotEmpty()
        ) { controller.copyStyle() },
        TB(
            if (pasted) "Pasted on ${controller.clipNote?.second}" else "Paste style", "ClipboardPaste",
            enabled = controller.styleClip != null && sel.isNotEmpty()
        ) { controller.pasteStyle() },
        // The big_reveal template has no Behind button.
        if (controller.project.style.templateId != "big_reveal") TB(
            "Behind", "PersonStanding",
            on = sel.isNotEmpty() && sel.all(controller::isBehind),
            enabled = sel.isNotEmpty()
        ) { controller.toggleBehind(sel) } else null,
        TB(
            "Timing", if (unverified) "Wand2" else "Clock3",
            tone = if (unverified) Tone.WARN else Tone.NORMAL
        ) { controller.smallSheet = SmallSheet.TIMING },
        TB("Delete", "Trash2", tone = Tone.DANGER) { controller.deleteSelection() }
    ).filterNotNull()
}

/**
 * Returns an empty list when no word is selected. Toggles such as Emph and Hide flip one flag
 * through mapSelectedWord. Spot also forces emphasis on when switching on, but keeps the current
 * emphasis when switching off. The Line up and Line down buttons call the same timeline edit, with
 * true and false respectively.
 */
fun wordButtons(ctl: EditorController): List<TB> {
    val w = ctl.selectedWord() ?: return emptyList()
    return listOf(
        TB("Edit text", "Type") { ctl.smallSheet = SmallSheet.EDIT_TEXT },
        TB("Colour", "Baseline", on = w.color != null) { ctl.smallSheet = SmallSheet.WORD_COLOUR },
        TB("Size", "ALargeSmall", on = w.scale != 1f) { ctl.smallSheet = SmallSheet.WORD_SIZE },
        TB("Move", "Move") { ctl.mode = Mode.POSITION },
        TB("Emph", "Bold", on = w.emphasis) { ctl.mapSelectedWord { it.copy(emphasis = !it.emphasis) } },
        TB("Spot", "Focus", on = w.spot) { ctl.mapSelectedWord { it.copy(emphasis = if (it.spot) it.emphasis else true, spot = !it.spot) } },
        TB("Style", "Palette") { ctl.styleTab = StyleTab.TEXT; ctl.openTool = Tool.STYLE },
        TB("Line up", "ArrowLeft") { ctl.edit { TimelineEdits.moveWordToLine(it, w.id, true) } },
        TB("Line down", "ArrowRight") { ctl.edit { TimelineEdits.moveWordToLine(it, w.id, false) } },
        TB("Timing", "Clock3") { ctl.smallSheet = SmallSheet.TIMING },
        TB("Hide", "EyeOff", on = w.hidden) { ctl.mapSelectedWord { it.copy(hidden = !it.hidden) } },
        TB("Delete", "Trash2", tone = Tone.DANGER) { ctl.deleteSelection() }
    )
}

/** Display name for a layer. */
fun layerLabel(ctl: EditorController, l: LayerRows.Layer): String {
    // Each source looks up its item by id in its own list and falls back to a generic name when
    // the item or a usable name is missing.
    val t = ctl.track
    val ed = ctl.project.timeline
    return when (l.src) {
        LayerRows.Src.GRAPHIC ->
            ctl.project.graphics.firstOrNull { it.id == l.id }?.let {
                // A throw from labelOf becomes null here, so the label falls back to "Graphic".
                runCatching { ctl.graphics.labelOf(it) }.getOrNull()
            } ?: "Graphic"
        LayerRows.Src.OVERLAY ->
            ed.overlays.firstOrNull { it.id == l.id }?.let { o ->
                if (o.mediaId == "main") null else t.media(o.mediaId)?.name
            } ?: "Picture in picture"
        LayerRows.Src.AUDIO ->
            ed.audio.firstOrNull { it.id == l.id }?.let {
                // An explicit audio label comes first. Otherwise the main media gets a fixed name,
                // and other media use their own name, or "Sound" if that is missing.
                it.label ?: if (it.mediaId == "main") "Sound of your video" else t.media(it.mediaId)?.name
            } ?: "Sound"
        LayerRows.Src.EFFECT ->
            ed.adjustments.firstOrNull { it.id == l.id }?.let {
                // Both branches and the fallback say "Adjustment layer"; only scope "all" adds the
                // "everything" note.
                if (it.scope == "all") "Adjustment layer (everything)" else "Adjustment layer"
            } ?: "Adjustment layer"
    }
}

private fun layerButtons(controller: EditorController, l: LayerRows.Layer): List<TB> {
    val t = controller.track
    // listOfNotNull drops the Animation entry, so audio and effect layers get three buttons and
    // graphics and overlays get four.
    return listOfNotNull(
        TB("Edit", "SlidersHorizontal") { t.editLayer(l) },
        // Animation only for graphics and overlays.
        if (l.src == LayerRows.Src.GRAPHIC || l.src == LayerRows.Src.OVERLAY)
            TB("Animation", "Orbit") { t.editLayer(l, "animation") } else null,
        TB("Duplicate", "Copy") { t.duplicateLayer(l) },
        TB("Delete", "Trash2", tone = Tone.DANGER) { t.deleteLayer(l) }
    )
}

/**
 * The Sounds button assigns openTool only when the audio tool is not already open.
 */
private fun soundButtons(controller: EditorController, id: String): List<TB> = listOf(
    TB("Sounds", "Volume2") { if (controller.openTool != Tool.AUDIO) controller.openTool = Tool.AUDIO },
    TB("Delete", "Trash2", tone = Tone.DANGER) { controller.track.removeSfx(id) }
)

private fun clipButtons(controller: EditorController): List<TB> {
    // Returns no buttons when the track has no selected clip.
    val sel = controller.track.selectedClip() ?: return emptyList()
    val clip = sel
    val still = controller.track.isStill(clip)
    val clips = controller.track.clips
    // idx is -1 if the clip is not in the list. That fails both move checks below, so neither move
    // button appears.
    val idx = clips.indexOfFirst { it.id == clip.id }
    return buildList {
        add(TB("Split", "Scissors") { controller.track.split() })
        // Stills have no speed or volume.
        if (!still) {
            add(TB("Speed", "Gauge") { controller.track.openClip("speed") })
            add(TB("Volume", "Volume2") { controller.track.openClip("audio") })
        }
        add(TB("Animation", "Move") { controller.track.openClip("animation") })
        add(TB("Adjust", "SlidersHorizontal") { controller.track.openClip("adjust") })
        add(TB("Transform", "CircleDashed") { controller.track.openClip("video") })
        add(TB("Duplicate", "Copy") { controller.track.duplicate(clip.id) })
        // With three clips, index 0 gets only Move right, index 1 gets both moves, and index 2
        // gets only Move left. A single clip gets neither.
        if (clips.size > 1 && idx > 0) add(TB("Move left", "ArrowLeft") { controller.track.move(clip.id, idx - 1) })
        if (clips.size > 1 && idx in 0 until clips.size - 1) add(TB("Move right", "ArrowRight") { controller.track.move(clip.id, idx + 1) })
        add(TB("Freeze", "Snowflake") { controller.track.freeze() })
        // Delete is offered only when more than one clip exists, so the last remaining clip cannot
        // be deleted from this bar.
        if (clips.size > 1) add(TB("Delete", "Trash2", tone = Tone.DANGER) { controller.track.delete(clip.id) })
    }
}
