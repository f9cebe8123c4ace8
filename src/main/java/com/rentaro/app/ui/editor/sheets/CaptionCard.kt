/*
 * Draws one caption line as a card whose border and fill come from its editing, selection and
 * playback state, checked in a fixed priority order. A tap selects the line, or clears the
 * selection if this line is the only one selected. A long press adds or removes the line from a
 * multi-line selection. The toolbar offers reordering, a behind toggle and the line's timing, and
 * the body shows either word chips or an inline text editor. A ring animation restarts each time
 * the line becomes selected, and the action bar expands only while this line is the sole selection
 * and is not being edited.
 */
package com.rentaro.app.ui.editor.sheets

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import com.rentaro.app.ui.design.Ease
import com.rentaro.app.ui.design.Lucide
import com.rentaro.app.ui.design.R12
import com.rentaro.app.ui.design.R6
import com.rentaro.app.ui.design.T
import com.rentaro.app.ui.design.W
import com.rentaro.app.ui.design.Wt
import com.rentaro.app.ui.design.a
import com.rentaro.app.ui.design.haptic
import com.rentaro.app.ui.design.press
import com.rentaro.app.ui.editor.EditorController
import com.rentaro.app.ui.editor.Selection
import com.rentaro.app.ui.editor.style.TemplateCatalogue
import com.rentaro.core.model.CaptionStyle
import com.rentaro.core.model.ResolvedLine

/**
 * Highlight colour for the playing line, used for its border, its index number and the left accent
 * bar.
 */
private val Yellow400 = Color(0xFFFDC700)

/** One caption row with its selection ring, timing, word chips and edit controls. */
@Composable
internal fun CaptionCard(
    controller: EditorController,
    style: CaptionStyle,
    index: Int,
    line: ResolvedLine,
    count: Int,
    selected: Boolean,
    nSelected: Int,
    playing: Boolean,
    picked: String?,
    editing: Boolean,
    onEdit: (Boolean) -> Unit,
    onWordMenu: (String, Rect) -> Unit,
    cutOut: Boolean = false,
    editWord: String? = null,
    onEditWord: (String) -> Unit = {},
) {
    // Captured here so the long-press handler can pass it to haptic.
    val view = LocalView.current
    // The line must have at least one word, because first() throws on an empty list. The first
    // word's id is the key for this line's style override and is passed on to the action bar.
    val id = line.words.first().id
    val override = style.lines[id]
    // Both flags are false when the line is unselected, whatever nSelected is. For example,
    // selected with nSelected = 3 gives multi, and selected with nSelected = 1 gives single.
    val multi = selected && nSelected > 1
    val single = selected && nSelected == 1

    // The first match wins, so editing beats multi, multi beats single and single beats plain
    // playing. A playing line inside a two-line selection therefore gets the amber multi colours,
    // not yellow.
    val (cardBorder, cardBg) =
        when {
            // Only the editing state uses an opaque background; every other case is a translucent
            // tint.
            editing -> W.amber400.a(0.5f) to Color(0xFF0F0F1A)
            multi -> W.amber400.a(0.45f) to W.amber400.a(0.07f)
            single ->
                if (playing) {
                    Yellow400.a(0.25f) to Yellow400.a(0.04f)
                } else {
                    W.amber400.a(0.3f) to W.amber400.a(0.05f)
                }
            playing -> Yellow400.a(0.25f) to Yellow400.a(0.04f)
            else -> W.white(0.07f) to W.white(0.015f)
        }

    // Starts at 1, which the drawBehind check treats as "no ring", so nothing is drawn until a
    // selection starts the animation.
    val ring = remember { Animatable(1f) }
    // Keyed on selected alone, so it runs when selected flips in either direction. It returns
    // early on deselection or while editing, and otherwise replays the ring from 0 to 1 over 600
    // ms.
    LaunchedEffect(selected) {
        if (!selected || editing) return@LaunchedEffect
        ring.snapTo(0f)
        ring.animateTo(1f, tween(600, easing = Ease.Out))
    }
    var longPressed by remember { mutableStateOf(false) }

    Column(
        modifier = Modifier.fillMaxWidth()
            // Selection ring that grows outward and fades while the ring animates to 1
            .drawBehind {
                // At ring 0.5, s is 5 dp in pixels, the alpha is 0.275, and the rectangle extends
                // 5 dp past every edge with a 17 dp corner radius. Because this modifier comes
                // before clip in the chain, that clip does not cut the ring.
                if (ring.value < 1f) {
                    val s = 10.dp.toPx() * ring.value
                    drawRoundRect(
                        color = Color(0xFFF59E0B).copy(alpha = (1f - ring.value) * 0.55f),
                        topLeft = androidx.compose.ui.geometry.Offset(-s, -s),
                        size = androidx.compose.ui.geometry.Size(size.width + s * 2, size.height + s * 2),
                        cornerRadius = androidx.compose.ui.geometry.CornerRadius(12.dp.toPx() + s),
                    )
                }
            }
            .alpha(if (cutOut && !editing) 0.45f else 1f)
            .clip(R12)
            .background(cardBg)
            .border(1.dp, cardBorder, R12)
            .pointerInput(index, editing) {
                // The handler is keyed on index and editing, so it restarts and sees current
                // values when the line moves or enters edit mode. Both gestures do nothing while
                // editing.
                detectTapGestures(
                    onLongPress = {
                        if (!editing) {
                            longPressed = true
                            haptic(view)
                            // Long press adds this line to the selection or removes it, rather
                            // than replacing the selection.
                            controller.toggleLineInSelection(index)
                        }
                    },
                    onTap = {
                        if (editing) return@detectTapGestures
                        val sel = controller.selection
                        val ids = (sel as? Selection.Lines)?.indices ?: emptySet()
                        if (ids.contains(index) && ids.size == 1) {
                            // Tapping the only selected line deselects it. Any other tap, such as
                            // on a line in the set {2, 5} or when the selection is not a Lines
                            // selection, makes this line the sole selection.
                            controller.clearSelection()
                        } else {
                            controller.selectLine(index)
                        }
                    },
                )
            },
    ) {
        Box {
            Column(Modifier.fillMaxWidth()) {
                // Toolbar
                Row(
                    modifier = Modifier.fillMaxWidth().padding(start = 10.dp, top = 8.dp, end = 10.dp, bottom = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Shows a 1-based number. The playing colour takes precedence over the editing
                    // or single-selection amber.
                    T(
                        (index + 1).toString(),
                        size = 10f,
                        color = if (playing) Yellow400 else if (editing || single) W.amber400 else W.zinc500,
                        weight = Wt.Bold,
                        mono = true,
                    )
                    // The up chevron is hidden on the first line, so moveLine is only called with
                    // -1 when there is a line above.
                    if (index > 0) {
                        SmallIcon("ChevronUp") { controller.moveLine(index, -1) }
                    }
                    // count is the total number of lines, so the last line (index count - 1) gets
                    // no down chevron.
                    if (index < count - 1) {
                        SmallIcon("ChevronDown") { controller.moveLine(index, 1) }
                    }
                    Spacer(Modifier.weight(1f))
                    // Cut-out badge
                    if (cutOut) {
                        // The badge goes with the 0.45 alpha applied to the whole card, but that
                        // dimming is lifted while editing.
                        Box(
                            modifier = Modifier.padding(end = 4.dp)
                                .clip(RoundedCornerShape(4.dp))
                                .background(W.white(0.06f))
                                .padding(horizontal = 6.dp, vertical = 2.dp),
                        ) {
                            T("Cut out", size = 9f, color = W.zinc400, leading = 1f, maxLines = 1)
                        }
                    }
                    // Behind
                    if (style.templateId != "big_reveal") {
                        // This toggle is hidden for the big_reveal template. The tint and the
                        // "Behind" label appear only when the flag is set, and the click passes a
                        // one-element list holding just this line's index.
                        val behind = line.behind
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(4.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            modifier = Modifier
                                .defaultMinSize(minWidth = 24.dp, minHeight = 24.dp)
                                .clip(R6)
                                .background(if (behind) W.emerald500.a(0.15f) else Color.Transparent)
                                .press(shape = R6, onClick = { controller.toggleBehind(listOf(index)) })
                                .padding(horizontal = 6.dp, vertical = 2.dp),
                        ) {
                            Lucide("PersonStanding", size = 12.dp, color = if (behind) W.emerald300 else W.zinc400)
                            if (behind) T("Behind", size = 9f, color = W.emerald300, weight = Wt.Semibold, leading = 1f)
                        }
                    }

                    // Time
                    Box(
                        Modifier.defaultMinSize(minHeight = 24.dp)
                            .press(onClick = { controller.selectLine(index) })
                            .padding(horizontal = 4.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        // A single-word line shows only its start time. A longer line shows start
                        // → end.
                        T(
                            if (line.words.size > 1) "${mssd(line.startMs)} → ${mssd(line.endMs)}" else mssd(line.startMs),
                            size = 9f, color = W.zinc400, mono = true, maxLines = 1,
                        )
                    }
                }

                // Template badge
                override?.styleId?.let { styleId ->
                    T(
                        TemplateCatalogue.name(styleId),
                        size = 8f,
                        color = W.emerald300.a(0.9f),
                        weight = Wt.Bold,
                        modifier = Modifier.padding(start = 10.dp, end = 10.dp, bottom = 4.dp),
                        tracking = 0.14.em,
                        upper = true,
                    )
                }

                // Words or edit mode
                if (editing) {
                    // Edit mode replaces the word chips entirely. The done callback reports false
                    // through onEdit so the parent can leave edit mode.
                    CaptionTextEdit(controller, index, line, done = { onEdit(false) })
                } else {
                    FlowRow(
                        horizontalArrangement = Arrangement.spacedBy(4.dp),
                        verticalArrangement = Arrangement.spacedBy(4.dp),
                        modifier = Modifier.fillMaxWidth().padding(start = 10.dp, end = 10.dp, bottom = 10.dp),
                    ) {
                        // The chip callback gives a nullable id, and only non-null ids are
                        // forwarded to onEditWord.
                        captionWords(line, controller, picked, onWordMenu, editWord) { id -> id?.let(onEditWord) }
                    }
                }
            }

            // Left accent bar
            if (!editing && (playing || single)) {
                // The bar is placed in an overlay sized to the parent, so it spans the card's full
                // content height without changing the layout. It shows for a playing or
                // sole-selected line, but never in edit mode.
                Box(Modifier.matchParentSize()) {
                    Box(
                        modifier = Modifier.width(2.dp).fillMaxHeight()
                            .clip(RoundedCornerShape(0.dp, 2.dp, 2.dp, 0.dp))
                            .background(if (playing) Yellow400 else W.amber400),
                    )
                }
            }
        }

        // Expanded controls
        AnimatedVisibility(
            visible = single && !editing,
            enter = androidx.compose.animation.expandVertically(tween(220, easing = Ease.Out)) + androidx.compose.animation.fadeIn(tween(220)),
            exit = androidx.compose.animation.shrinkVertically(tween(220)) + androidx.compose.animation.fadeOut(tween(220)),
        ) {
            // This bar receives the first word's id, which is the same key used for the style
            // override above.
            actionBarContent(controller, index, count, id, onEdit)
        }
    }
}
