/*
 * Draws the control strip above the editor canvas, its two drop-down menus, and the guide overlays
 * drawn over the canvas preview. CanvasBar keeps one open flag per menu and records each pill's
 * layout coordinates as it is placed. When a menu opens, anchorOf turns those coordinates into a
 * pixel offset for MenuPopup, which scales and fades its panel in. Aspect rows write the project
 * aspect through ctl.edit. View rows flip ViewToggles flags, toggle behind-the-speaker on targets
 * chosen by EditorShell, or enter and exit the matte fixer. PreviewGuides reads the same
 * ViewToggles to decide which overlays to draw.
 */
package com.rentaro.app.ui.editor.shell

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onPlaced
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import com.rentaro.app.ui.design.Lucide
import com.rentaro.app.ui.design.PillSwitch
import com.rentaro.app.ui.design.T
import com.rentaro.app.ui.design.W
import com.rentaro.app.ui.design.Wt
import com.rentaro.app.ui.design.a
import com.rentaro.app.ui.design.hairline
import com.rentaro.app.ui.design.press
import com.rentaro.app.ui.design.r12
import com.rentaro.app.ui.design.r8
import com.rentaro.app.ui.design.surface
import com.rentaro.app.ui.editor.EditorController
import com.rentaro.app.ui.editor.Mode
import com.rentaro.app.ui.editor.Selection
import com.rentaro.core.edit.EditorShell
import com.rentaro.core.model.Aspect

/**
 * Each entry pairs an Aspect with its menu label and a short description, and list order is menu
 * order. CanvasBar looks up the pill label here with first, which throws NoSuchElementException if
 * ctl.aspect is not one of these five values.
 */
private val ASPECTS: List<Pair<Aspect, Pair<String, String>>> = listOf(
    Aspect.ORIGINAL to ("Original" to "as filmed"),
    Aspect.PORTRAIT_9_16 to ("9:16" to "Reels, Shorts"),
    Aspect.LANDSCAPE_16_9 to ("16:9" to "YouTube"),
    Aspect.SQUARE_1_1 to ("1:1" to "square posts"),
    Aspect.PORTRAIT_4_5 to ("4:5" to "Instagram feed"),
)

/**
 * The control strip over the canvas. Three separate controls:
 *
 *  - aspect pill (left): amber. Changes the frame.
 *  - view pill (right): sky. Preview guides, behind-the-speaker and the cutout fixer.
 *  - maximize (right): toggles to `Minimize2` at the same 16 dp on the same 28 dp button.
 */
@Composable
fun CanvasBar(ctl: EditorController, view: ViewToggles) {
    // The two menus have separate flags. Each flag is flipped by its own pill and cleared by that
    // popup's dismiss request or by picking a row.
    var aspectOpen by remember { mutableStateOf(false) }
    var viewOpen by remember { mutableStateOf(false) }
    // Plain holders, so placing the pills does not trigger a recomposition.
    val aspectAnchor = remember { arrayOfNulls<LayoutCoordinates>(1) }
    val viewAnchor = remember { arrayOfNulls<LayoutCoordinates>(1) }
    // Density turns the 6 dp gap under each pill and the view menu's width into pixels for the
    // popup offsets.
    val density = LocalDensity.current

    Row(
        Modifier
            .fillMaxWidth()
            .height(40.dp)
            .background(W.app)
            .hairline(bottom = true, color = W.white(0.04f))
            .padding(horizontal = 12.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // ── aspect (amber: changes the frame) ─────────────────────────────
        val currentRatio = ASPECTS.first { it.first == ctl.aspect }.second.first
        // The chevron animates between 0 and 180 degrees so it points up while the aspect menu is
        // open.
        val chevron by animateFloatAsState(if (aspectOpen) 180f else 0f, label = "chev")
        // onPlaced writes this pill's coordinates into aspectAnchor on every placement. The value
        // is only read when the aspect menu opens.
        Row(
            Modifier
                .height(32.dp)
                .onPlaced { aspectAnchor[0] = it }
                .surface(
                    bg = W.amber500.a(0.15f),
                    border = W.amber400.a(0.25f),
                    shape = r8,
                )
                .press(onClick = { aspectOpen = !aspectOpen })
                .padding(start = 10.dp, end = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            T(currentRatio, size = 11f, color = W.amber300, weight = Wt.semibold, maxLines = 1)
            Lucide("ChevronDown", 14.dp, W.amber300, Modifier.rotate(chevron))
        }

        // This weighted spacer takes all leftover width, which pushes the view pill and the
        // maximize button to the right edge.
        Box(Modifier.weight(1f))

        // ── view pill (sky: changes how it looks) ─────────────────────────
        // Tinted only while something is actually on, so the off state stays inert.
        // "Behind" tints it too, while the line under the playhead is behind the speaker.
        // Keyed at the source time the player is on.
        val behind by remember(ctl) {
            derivedStateOf {
                val src = ctl.track.srcMs()
                ctl.lines.any { line -> line.behind && src >= line.startMs && src < line.endMs }
            }
        }
        // The view pill is tinted when any ViewToggles flag is on, the matte fixer is on, or the
        // line under the playhead is behind the speaker.
        val viewActive = view.any || ctl.matteFix.on || behind
        Row(
            Modifier
                .height(32.dp)
                .onPlaced { viewAnchor[0] = it }
                .surface(
                    bg = if (viewActive) W.sky400.a(0.10f) else W.white(0.04f),
                    border = if (viewActive) W.sky400.a(0.25f) else W.white(0.08f),
                    shape = r8,
                )
                .press(onClick = { viewOpen = !viewOpen })
                .padding(start = 8.dp, end = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            val c = if (viewActive) W.sky300 else W.zinc300
            Lucide("Eye", 14.dp, c)
            T("View", size = 11f, color = c, weight = Wt.semibold)
            Lucide("ChevronDown", 14.dp, c)
        }

        // ── maximize (amber icon, 16 dp) ──────────────────────────────────
        val maxed = ctl.mode == Mode.ENLARGED
        // The button switches between ENLARGED and NONE. Clicking it while enlarged always sets
        // NONE, whatever mode was set before.
        Box(
            Modifier
                .padding(start = 6.dp)
                .size(28.dp)
                .surface(bg = if (maxed) W.amber400.a(0.10f) else Color.Transparent, border = null, shape = r8)
                .press(onClick = { ctl.mode = if (maxed) Mode.NONE else Mode.ENLARGED }),
            contentAlignment = Alignment.Center,
        ) {
            Lucide(
                if (maxed) "Minimize2" else "Maximize2",
                16.dp,
                if (maxed) W.amber400 else W.zinc600,
            )
        }
    }

    // aspect menu — anchored to the pill, opening down
    if (aspectOpen) {
        // anchorOf gives the pill's bottom-left corner, and the popup is pushed 6 dp below it. If
        // the pill is not attached, the offset starts from Offset.Zero.
        val anchor = anchorOf(aspectAnchor[0], alignRight = false)
        MenuPopup(
            onDismiss = { aspectOpen = false },
            offset = IntOffset(anchor.x.toInt(), (anchor.y + with(density) { 6.dp.toPx() }).toInt()),
        ) {
            Column(Modifier.width(224.dp).padding(4.dp)) {
                ASPECTS.forEach { (aspect, meta) ->
                    val (ratio, desc) = meta
                    // The check mark and highlight follow ctl.project.aspect, while the pill label
                    // reads ctl.aspect.
                    val on = aspect == ctl.project.aspect
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .height(40.dp)
                            .surface(bg = if (on) W.amber500.a(0.15f) else Color.Transparent, border = null, shape = r8)
                            .press(pressedBg = W.white(0.05f)) {
                                // Picking a row replaces only the aspect through a copy of the
                                // project, then closes the menu.
                                ctl.edit { it.copy(aspect = aspect) }
                                aspectOpen = false
                            }
                            .padding(horizontal = 10.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        T(
                            ratio,
                            size = 12f,
                            color = if (on) W.amber300 else W.zinc200,
                            weight = Wt.bold,
                            modifier = Modifier.width(48.dp),
                            maxLines = 1,
                        )
                        T(desc, size = 11f, color = W.zinc500, modifier = Modifier.weight(1f), maxLines = 1)
                        if (on) Lucide("Check", 16.dp, W.amber300)
                    }
                }
            }
        }
    }

    // view menu — anchored right, opening down and back
    if (viewOpen) {
        // With alignRight the anchor is the pill's bottom-right corner. Subtracting the menu width
        // lines the menu's right edge up with the pill's. For example, a right edge at x = 1000 px
        // at density 2.5 gives a menu width of 640 and a popup x of 360.
        val anchor = anchorOf(viewAnchor[0], alignRight = true)
        val menuWidth = with(density) { 256.dp.roundToPx() }
        MenuPopup(
            onDismiss = { viewOpen = false },
            offset = IntOffset((anchor.x.toInt() - menuWidth), (anchor.y + with(density) { 6.dp.toPx() }).toInt()),
        ) {
            // This width must stay equal to the 256 dp in menuWidth, or the menu's right edge will
            // drift away from the pill.
            Column(Modifier.width(256.dp).padding(4.dp)) {
                ViewRow(
                    icon = "Grid3x3",
                    title = "Grid",
                    sub = "Lines to centre things by",
                    on = view.grid,
                ) { view.grid = !view.grid }
                ViewRow(
                    icon = "Smartphone",
                    title = "Safe area",
                    sub = "What Reels and Shorts cover",
                    on = view.safeArea,
                ) { view.safeArea = !view.safeArea }

                // "Behind the speaker" keeps its state on the lines, not in ViewToggles.
                // Targets come from the selected lines or word; EditorShell picks them.
                val lines = ctl.lines
                // Turns the selection into positions in the lines list. A Lines selection maps
                // each line index to its list position and drops any it cannot find. With lines
                // indexed 3, 5 and 7 and a selection of {5, 9}, the result is [1]. A Word
                // selection gives the one line holding that word id, or nothing.
                val indices = when (val s = ctl.selection) {
                    is Selection.Lines -> s.indices.mapNotNull { i -> lines.indexOfFirst { it.index == i }.takeIf { it >= 0 } }
                    is Selection.Word -> listOfNotNull(lines.indexOfFirst { it.words.any { w -> w.id == s.wordId } }.takeIf { it >= 0 })
                    else -> emptyList()
                }
                // EditorShell picks the lines to toggle from these positions, the start–end spans
                // and the current source time. The number of targets also feeds the row's
                // subtitle.
                val targets = EditorShell.behindTargets(
                    indices,
                    lines.map { it.startMs to it.endMs },
                    ctl.track.srcMs(),
                )
                // The row is hidden for the "big_reveal" template and when there are no lines.
                if (ctl.project.style.templateId != "big_reveal" && lines.isNotEmpty()) {
                    // The switch shows on only when every target is already behind. With no
                    // targets the row is disabled, because all() on an empty list would otherwise
                    // be true.
                    ViewRow(
                        icon = "PersonStanding",
                        title = "Behind the speaker",
                        sub = EditorShell.behindSub(targets.size),
                        on = targets.isNotEmpty() && targets.all { ctl.isBehind(it) },
                        enabled = targets.isNotEmpty(),
                    ) { ctl.toggleBehind(targets) }
                }
                // Fix cutout only gets a row when the matte fixer is available.
                if (ctl.matteFix.available) {
                    val fixOn = ctl.matteFix.on
                    ViewRow(
                        icon = "Paintbrush",
                        title = "Fix cutout",
                        sub = "Paint what is the person, and what is not",
                        on = fixOn,
                    ) {
                        // Closes the menu first, then reads matteFix.on again at click time
                        // instead of using the captured fixOn, so the toggle goes from the live
                        // state.
                        viewOpen = false
                        if (ctl.matteFix.on) ctl.matteFix.exit() else ctl.matteFix.enter()
                    }
                }
            }
        }
    }
}

/**
 * Gives a pixel point in window coordinates just under the pill. It uses the left or right corner
 * depending on alignRight, or Offset.Zero when the coordinates are null or detached. For example,
 * a pill at (100, 40) that is 120×32 gives (100, 72) on the left and (220, 72) on the right.
 */
private fun anchorOf(coords: LayoutCoordinates?, alignRight: Boolean): Offset {
    val c = coords?.takeIf { it.isAttached } ?: return Offset.Zero
    val p = c.positionInWindow()
    val x = if (alignRight) p.x + c.size.width else p.x
    return Offset(x, p.y + c.size.height)
}

@Composable
private fun ViewRow(
    icon: String,
    title: String,
    sub: String,
    on: Boolean,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    // When enabled is false the press is switched off and every colour below is drawn at 0.4
    // alpha. The row still takes the full width and at least 48 dp of height.
    Row(
        Modifier
            .fillMaxWidth()
            // 48 dp minimum touch height — the visible height stays content-driven.
            .heightIn(min = 48.dp)
            .press(enabled = enabled, pressedBg = W.white(0.05f), onClick = onClick)
            .padding(horizontal = 10.dp)
            .then(if (enabled) Modifier else Modifier.background(Color.Transparent)),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        val alpha = if (enabled) 1f else 0.4f
        Lucide(icon, 16.dp, (if (on) W.sky300 else W.zinc400).a(alpha))
        Column(Modifier.weight(1f)) {
            T(
                title,
                size = 12.5f,
                color = if (on) W.sky200.a(alpha) else W.zinc100.a(alpha),
                weight = Wt.semibold,
                maxLines = 1,
            )
            T(sub, size = 10.5f, color = W.zinc500.a(alpha), maxLines = 2)
        }
        // The switch only shows the state. Taps are handled by the row's press modifier.
        PillSwitch(on)
    }
}

/**
 * A menu popup: a menu-coloured panel with a faint white edge, a deep shadow,
 * and a scale-in from the top-left corner.
 */
@Composable
fun MenuPopup(onDismiss: () -> Unit, offset: IntOffset, content: @Composable () -> Unit) {
    // A focusable popup passes outside taps and the back press to onDismissRequest, so the owning
    // flag is cleared and the menu leaves composition.
    Popup(offset = offset, onDismissRequest = onDismiss, properties = PopupProperties(focusable = true)) {
        // The Animatable is remembered inside the popup, so each opening starts again at 0.6.
        // LaunchedEffect(Unit) then runs one 120 ms animation to 1.
        val progress = remember { Animatable(0.6f) }
        LaunchedEffect(Unit) {
            progress.animateTo(1f, tween(120, easing = FastOutSlowInEasing))
        }
        Box(
            Modifier
                .graphicsLayerScale(progress.value)
                .shadow(24.dp, r12, ambientColor = W.black(0.6f), spotColor = W.black(0.6f))
                .surface(bg = W.menu, border = W.white(0.10f), shape = r12),
        ) {
            content()
        }
    }
}

/** Scales from the top-left corner, fading in while the scale goes from 0.6 to 1. */
private fun Modifier.graphicsLayerScale(v: Float): Modifier = graphicsLayer {
    scaleX = v
    scaleY = v
    // Alpha rises linearly across the scale range: 0.6 gives 0, 0.8 gives 0.5 and 1 gives 1.
    // coerceIn keeps any value outside that range between 0 and 1.
    alpha = ((v - 0.6f) / 0.4f).coerceIn(0f, 1f)
    transformOrigin = TransformOrigin(0f, 0f)
}

// ─────────────────────────────────────────────────────────────────────────────
// Canvas guides. Preview-only overlays, drawn in amber or sky.
// ─────────────────────────────────────────────────────────────────────────────

/** Preview-only overlays: an amber grid and the safe-area bands. */
@Composable
fun BoxScope.PreviewGuides(view: ViewToggles) {
    // Grid: a line every 80 dp, both ways.
    if (view.grid) {
        // Both loops start at one spacing and stop before the far edge, so no line is drawn on the
        // borders. A 250 dp wide canvas gets vertical lines at 80, 160 and 240 dp.
        Canvas(Modifier.matchParentSize()) {
            val spacing = 80.dp.toPx()
            val line = W.amber400.a(0.06f)
            var x = spacing
            while (x < size.width) { drawLine(line, Offset(x, 0f), Offset(x, size.height), 1f); x += spacing }
            var y = spacing
            while (y < size.height) { drawLine(line, Offset(0f, y), Offset(size.width, y), 1f); y += spacing }
        }
    }

    // Safe area: the top 14% and the bottom 20% are shaded, each edged with a dashed line.
    if (view.safeArea) {
        val fill = Color(56, 189, 248).copy(alpha = 0.16f)      // sky-400
        val edge = Color(56, 189, 248).copy(alpha = 0.75f)
        Canvas(Modifier.matchParentSize()) {
            // Dashes are 4 dp on and 3 dp off, converted to pixels in this draw scope.
            val dash = PathEffect.dashPathEffect(floatArrayOf(4.dp.toPx(), 3.dp.toPx()))
            // On a 1000 px tall canvas, the top band covers 0–140 and the bottom band covers
            // 800–1000.
            val top = size.height * 0.14f
            val bottom = size.height * 0.80f
            drawRect(fill, Offset.Zero, Size(size.width, top))
            drawRect(fill, Offset(0f, bottom), Size(size.width, size.height - bottom))
            drawLine(edge, Offset(0f, top), Offset(size.width, top), 1.dp.toPx(), pathEffect = dash)
            drawLine(edge, Offset(0f, bottom), Offset(size.width, bottom), 1.dp.toPx(), pathEffect = dash)
        }
        // The caption sits just below the top edge of the bottom band.
        BoxWithConstraints(Modifier.matchParentSize()) {
            // The caption is placed at the same 80% height as the bottom band's edge plus 3 dp.
            // Both the Canvas and this box fill the parent, so their heights match.
            Box(
                Modifier
                    .offset(x = 4.dp, y = maxHeight * 0.80f + 3.dp)
                    .background(W.sky400.a(0.85f), RoundedCornerShape(4.dp))
                    .padding(horizontal = 6.dp),
            ) {
                T("Covered by the app", size = 9f, color = W.sky950, weight = Wt.semibold, leading = 1.5555556f, maxLines = 1)
            }
        }
    }
}
