/*
 * Renders the editor's floating menu for a single caption word, plus a small icon button that
 * other editor code can reuse. WordMenu finds the caption line that holds the word, places a
 * focusable Popup next to the word's rectangle, and stacks a header, MGroup captions, MItem rows
 * and Sep dividers inside it. Each action calls one EditorController method for this word and then
 * onClose. The color picker is different: it is driven by local showColor state, drawn outside the
 * Popup, and shown only while sheetShown() is also true.
 */
package com.rentaro.app.ui.editor.sheets

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupPositionProvider
import androidx.compose.ui.window.PopupProperties
import com.rentaro.app.ui.design.Lucide
import com.rentaro.app.ui.design.T
import com.rentaro.app.ui.design.W
import com.rentaro.app.ui.design.Wt
import com.rentaro.app.ui.design.a
import com.rentaro.app.ui.design.press
import com.rentaro.app.ui.design.r12
import com.rentaro.app.ui.design.r8
import com.rentaro.app.ui.editor.EditorController
import com.rentaro.app.ui.editor.shell.sheetShown
import com.rentaro.app.ui.editor.style.ColorPickerDialog
import com.rentaro.core.model.parseHex
import com.rentaro.core.model.TWord
import com.rentaro.core.model.toHex
import kotlin.math.roundToInt

/**
 * Draws an icon with an optional one-line label as a pressable row at least 36dp tall; with a null
 * label it is icon-only, and when disabled it passes enabled = false to press and fades the icon
 * and label together.
 */
@Composable
internal fun Act(
    icon: String, label: String?,
    pressedBg: Color, pressedFg: Color,
    base: Color = W.zinc400,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    // Disabled content keeps the base color at 35% alpha, so the icon and label dim by the same
    // amount.
    val fg = if (enabled) base else base.a(0.35f)
    Row(
        modifier = Modifier
            .heightIn(min = 36.dp)
            .press(enabled = enabled, pressedBg = pressedBg, shape = r8, onClick = onClick)
            .then(if (!enabled) Modifier.padding(0.dp) else Modifier)
            .padding(horizontal = 8.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Lucide(icon, size = 12.dp, color = fg)
        if (label != null) {
            T(label, 10f, fg, Wt.semibold, maxLines = 1)
        }
    }
}

/* ── word menu ---------------------------------------------------------- */

@Composable
internal fun WordMenu(
    ctl: EditorController,
    w: TWord,
    anchor: Rect,
    onEditWord: () -> Unit = {},
    onClose: () -> Unit,
) {
    val density = LocalDensity.current
    var showColor by remember { mutableStateOf(false) }
    // Takes the first caption whose wordIds contain this word; if none does, hereIds stays empty
    // and the ungroup item is hidden.
    val line = ctl.project.captions.firstOrNull { w.id in it.wordIds }
    val hereIds = line?.wordIds ?: emptyList()
    // Opens just below the word and flips above it when it would run past the bottom margin;
    // horizontally starts at the word but is clamped so the 218dp-wide menu stays on-screen.
    val positionProvider = remember(anchor) {
        object : PopupPositionProvider {
            override fun calculatePosition(
                anchorBounds: IntRect, windowSize: IntSize, layoutDirection: LayoutDirection,
                popupContentSize: IntSize,
            ): IntOffset {
                val margin = with(density) { 8.dp.toPx() }
                val gap = with(density) { 5.dp.toPx() }
                val menuW = with(density) { 218.dp.toPx() }
                // Example at density 2.625 in a 1080px-wide window: menuW is 572.25px, so an
                // anchor.left of 700 gives min(700, 507.75) = 507.75, which rounds to x = 508; a
                // window narrower than the menu pins x to 0.
                val x = minOf(anchor.left, windowSize.width - menuW).coerceAtLeast(0f)
                var y = anchor.bottom + gap
                val menuH = popupContentSize.height.toFloat()
                val maxY = windowSize.height - margin
                // Example: window height 2000px and margin 21px give maxY 1979; an anchor bottom
                // of 1900 with a 13.125px gap and a 400px menu would end at 2313, so it flips
                // above to 1850 − 13.125 − 400 ≈ 1437; when there is no room above either, it is
                // pinned to the bottom margin, or to the top margin if the menu is taller than the
                // window.
                if (y + menuH > maxY) {
                    val above = anchor.top - gap - menuH
                    y = if (above >= margin) above else maxOf(margin, maxY - menuH)
                }
                return IntOffset(x.roundToInt(), y.roundToInt())
            }
        }
    }
    Popup(
        popupPositionProvider = positionProvider, onDismissRequest = onClose,
        properties = PopupProperties(focusable = true),
    ) {
        Column(
            modifier = Modifier.sheetShadow(elev = 16f, radius = 12.dp).clipShape(r12)
                .background(W.zinc900, r12).border(BorderStroke(1.dp, W.white10), r12)
                .width(218.dp).padding(4.dp)
                .noRippleClickable {},   // swallow taps so they don't dismiss via the underlay
        ) {
            WmHead()
            MItem(L.cap_edit_word, "pencil") { onEditWord(); onClose() }

            MGroup(L.cap_color, "palette")
            Column(
                modifier = Modifier.background(Color.Black.copy(alpha = 0.3f), r8)
                    .padding(horizontal = 4.dp, vertical = 4.dp),
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                // dim is set when the word has no color of its own; the row still responds to
                // clicks, and setColor with null clears the color.
                MItem(
                    L.cap_reset_color, "rotate-ccw", dim = w.color == null,
                ) { ctl.setColor(listOf(w.id), null); onClose() }
                // The trailing swatch appears only when the word has a color, and choosing this
                // item opens the picker without closing the menu.
                MItem(
                    L.cap_choose, "pipette",
                    right = {
                        w.color?.let { c ->
                            Box(modifier = Modifier.size(16.dp).background(Color(c), CircleShape).border(BorderStroke(1.dp, W.zinc900), CircleShape))
                        }
                    },
                ) { showColor = true }
                Row(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 6.dp, vertical = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(3.dp),
                ) {
                    // A preset counts as selected when it equals w.color, which gives it a 2dp
                    // light ring instead of the 1dp faint one; tapping a preset applies it and
                    // closes the menu.
                    ColorPresets.forEach { c ->
                        val sel = w.color == c
                        Box(
                            modifier = Modifier.size(14.dp).background(Color(c), CircleShape).border(
                                BorderStroke(if (sel) 2.dp else 1.dp, if (sel) W.zinc100 else W.white10),
                                CircleShape,
                            ).pointerHover {}.let {
                                it.clickable(interactionSource = androidx.compose.runtime.remember { androidx.compose.foundation.interaction.MutableInteractionSource() },
                                    indication = null) { ctl.setColor(listOf(w.id), c); onClose() }
                            },
                        )
                    }
                }
            }
            Sep()

            MItem(L.cap_delete_word, "trash-2", danger = true) { ctl.deleteWords(listOf(w.id)); onClose() }
            // Unlike the row above, this call takes a single id rather than a list.
            MItem(L.cap_delete_after, "arrows-right-to-line", danger = true) { ctl.deleteWordAndAfter(w.id); onClose() }
            Sep()

            MGroup(L.cap_group, "group")
            MItem(L.cap_group_from) { ctl.groupFollowing(w.id); onClose() }
            MItem(L.cap_split_to) { ctl.splitBefore(w.id); onClose() }
            // Offered only when the word's line has more than one word, and it passes every id on
            // that line, not just this word.
            if (hereIds.size > 1) MItem(L.cap_ungroup_word) { ctl.ungroupWords(hereIds); onClose() }
            MItem(L.cap_reset_groups) { ctl.regenerate("reset"); onClose() }
        }
    }

    // When there is no word color the picker starts at "#ffffff"; confirming parses the hex and
    // applies it to this word, and dismissing clears showColor.
    if (showColor && sheetShown()) {
        ColorPickerDialog(
            current = w.color?.let { c -> toHex(c) } ?: "#ffffff",
            onDismiss = { showColor = false },
            onConfirm = { hex -> ctl.setColor(listOf(w.id), parseHex(hex)) },
        )
    }
}

/**
 * Non-interactive header for the menu; the weighted text column takes whatever width remains after
 * the 13dp icon.
 */
@Composable
private fun WmHead() {
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Lucide("Type", size = 13.dp, color = W.zinc400)
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(1.dp)) {
            T(L.cap_word_options, 11.5f, W.zinc100, Wt.semibold)
            T(L.cap_edit_one_word, 10f, W.zinc500)
        }
    }
}

/**
 * One menu row. A single remembered interaction source feeds both pointerHover and the click
 * handler, so hover state comes from the same pointer the row reacts to. Danger rows use a red
 * tint at 10% alpha, or 15% when hovered; other rows switch between two neutral fills. A dimmed
 * row never shows the hover fill and is drawn at 40% alpha, but its onClick still fires.
 */
@Composable
private fun MItem(
    label: String, icon: String? = null, danger: Boolean = false, dim: Boolean = false,
    right: (@Composable () -> Unit)? = null, onClick: () -> Unit,
) {
    val rem = remember { MutableInteractionSource() }
    val hov by rem.collectIsHoveredAsState()
    val baseBg = if (danger) Color(0xFFE85D6D).a(0.10f) else W.white05
    val bg = when {
        // Hover changes the fill only when the row is not dimmed; in every other case the base
        // fill is used.
        hov && !dim -> if (danger) Color(0xFFE85D6D).a(0.15f) else W.white10
        else -> baseBg
    }
    Row(
        modifier = Modifier.fillMaxWidth().pointerHover(rem).clipShape(r8)
            .background(bg, r8).noRippleClickable(interactionSource = rem) { onClick() }
            .let { if (dim) it.alpha(0.4f) else it }
            .padding(horizontal = 8.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        if (icon != null) Lucide(icon, size = 11.dp, color = if (danger) Color(0xFFE85D6D) else W.zinc400)
        // The label sits in a weighted Row so the optional right slot is pushed to the far end.
        Row(modifier = Modifier.weight(1f)) { T(label, 11f, if (danger) Color(0xFFE85D6D) else W.zinc100) }
        right?.invoke()
    }
}

/**
 * Non-clickable section caption; 5dp of top padding against 2dp at the bottom keeps it closer to
 * the items it introduces.
 */
@Composable private fun MGroup(label: String, icon: String) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(start = 8.dp, end = 8.dp, top = 5.dp, bottom = 2.dp),
        verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Lucide(icon, size = 11.dp, color = W.zinc500)
        T(label, 10f, W.zinc500, Wt.semibold)
    }
}

/**
 * Draws a 1dp divider with 3dp of padding above and below, taking 7dp of height in total.
 */
@Composable private fun Sep() {
    Box(modifier = Modifier.fillMaxWidth().padding(vertical = 3.dp).height(1.dp).background(W.white05))
}
