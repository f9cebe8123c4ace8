/*
 * Runs a guided tour over the editor or the dashboard, dimming the screen around one registered
 * on-screen element at a time and explaining it in a floating card. Elements opt in through the
 * tourPart modifier, which reports their placement to TourAnchors under a key and forgets it on
 * dispose. anchorRect turns a step's key into a rectangle from those reports. EditorTour polls for
 * anchors for up to a second, keeps only the steps whose anchor resolves, then draws the dimmed
 * cutout, the tap-to-skip strips and the card. Anchors must therefore be placed before that wait
 * ends, or their steps are dropped for the whole run.
 */
package com.rentaro.app.ui.editorscreens

import android.util.Log
import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.layout
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.onPlaced
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import com.rentaro.app.ui.common.SW
import com.rentaro.app.ui.common.swallowClicks
import com.rentaro.app.ui.design.T
import com.rentaro.app.ui.design.W
import com.rentaro.app.ui.design.Wt
import com.rentaro.app.ui.design.press
import com.rentaro.app.ui.design.r8
import com.rentaro.app.ui.design.surface
import kotlinx.coroutines.delay
import kotlin.math.roundToInt

/**
 * Editor steps in tour order; each pairs an anchor key with a title and body text. A step whose
 * key resolves to nothing when the wait ends is removed, so the counter and the Next/Got it labels
 * follow the filtered list.
 */
private val STEPS = listOf(
    Step(
        "canvas", "Edit right on the preview",
        "What you see is what exports. " +
            "Tap a caption to select it, then tap a word in it to select " +
            "just that word: the bar at the bottom turns into its tools. " +
            "Pinch to scale a word and turn two fingers to rotate it; " +
            "press and hold it to bring its tools back. " +
            "Above the preview: the shape of the video, and View.",
    ),

    Step(
        "m-scrub", "Scrub through the video",
        "Drag anywhere on this bar to jump around the clip.",
    ),

    Step(
        "m-controls", "Playback & undo",
        "Play, skip 5 seconds either way, switch between whole " +
            "captions and single words, split a caption at the playhead, " +
            "shift all timing, and undo or redo any edit.",
    ),

    Step(
        "m-timeline", "The timeline",
        "Tap a caption to select it, then drag its white grips to " +
            "change when it starts and ends, or drag the block to move " +
            "it. Press and hold to select several (you feel a buzz), " +
            "then tap others to add them. Pinch with two fingers to " +
            "zoom. The bar above the scrubber drags to give the video " +
            "or the captions more room.",
    ),

    Step(
        "m-tabs", "Your tools",
        "Every tool is one tap away here; swipe the row for more. " +
            "Captions fixes words and lines, Style sets templates, fonts, colours " +
            "and motion, Elements has Add graphics for my video, Position " +
            "moves the caption under the playhead and Move video the video. With a " +
            "caption or a word selected, this row holds its own " +
            "tools: Edit text, Style, Move, Copy style and more.",
    ),

    Step(
        "m-style", "What a change applies to",
        "Style opens the caption panel. The chips at its top say what " +
            "your changes reach: This word, This caption or All captions, and the line under them " +
            "says it in words. With nothing selected every caption changes; tap a caption on the " +
            "video to style just that one.",
    ),

    Step(
        "more", "Stuck? Help lives here",
        "This menu holds the help guide, export quality, SRT, save " +
            "and your project name. The guide has searchable answers " +
            "and this tour again whenever you need it.",
    ),
)

/**
 * Dashboard steps; here the wait lasts until both anchors resolve or the second runs out.
 */
private val DASHBOARD_STEPS = listOf(
    Step(
        "upload-zone", "Start with a video",
        "Drop any video here, any size, 4K included. " +
            "Clipnote transcribes it and builds word-timed captions in about 30 seconds.",
    ),

    Step(
        "projects", "Your projects live here",
        "Everything is saved on this device automatically. " +
            "Reopen a project anytime without re-transcribing.",
    ),
)

/** A key resolves to the union of its registered parts, or else to its own rect.
 *  "m-style" is the second cell of the tools row. */
private fun anchorRect(key: String): Rect? {
    // "m-style" is derived from the "m-tabs" row, so it resolves only while that row does.
    if (key == "m-style") {
        val row = TourAnchors.rect("m-tabs") ?: return null
        // Cell width is the row height times a fixed factor. For example, a row 100 px tall at
        // left 0 gives w ≈ 121.4, so the rect spans about 121.4 to 242.9 px.
        val w = (row.bottom - row.top) * 1.2142857f
        return Rect(row.left + w, row.top, row.left + 2f * w, row.bottom)
    }
    // Parts are merged into their bounding box: (0,0,10,10) and (20,5,30,40) give (0,0,30,40).
    val parts = TourAnchors.partsOf(key)
    if (parts.isNotEmpty()) return Rect(
        parts.minOf { it.left }, parts.minOf { it.top },
        parts.maxOf { it.right }, parts.maxOf { it.bottom },
    )
    // Null when the key has neither parts nor a rect, which is what makes a step ineligible.
    return TourAnchors.rect(key)
}

/**
 * Step-by-step walkthrough that dims the screen around each registered anchor
 * and explains it in a card next to it.
 */
@Composable
fun EditorTour(onDone: () -> Unit, kind: TourKind = TourKind.EDITOR_MOBILE) {
    // Keeps TourAnchors.watching true exactly while the tour is in composition and resets it on
    // dispose.
    DisposableEffect(Unit) { TourAnchors.watching = true; onDispose { TourAnchors.watching = false } }
    // Null while anchors are still being awaited, then the filtered step list, which is set once.
    val eligible = remember { androidx.compose.runtime.mutableStateOf<List<Step>?>(null) }

    LaunchedEffect(Unit) {
        val setSteps = if (kind == TourKind.DASHBOARD) DASHBOARD_STEPS else STEPS
        // The dashboard waits for all of its targets, the editor for at least one.
        fun missing() = if (kind == TourKind.DASHBOARD) setSteps.any { anchorRect(it.anchor) == null }
            else setSteps.none { anchorRect(it.anchor) != null }
        var waited = 0
        // Anchors register as they are laid out; give them up to a second.
        while (missing() && waited < 1_000) {
            // Checks at 100 ms intervals, so at most ten delays before it gives up and filters
            // whatever has registered.
            delay(100); waited += 100
        }
        val steps = setSteps.filter { anchorRect(it.anchor) != null }
        // On an empty result, the log lists every registered key, sorted, to show what was on
        // screen instead.
        if (steps.isEmpty()) Log.i("ClipnoteTour", "tour $kind: no target on screen (anchors: ${TourAnchors.keys().sorted()})")
        eligible.value = steps
    }

    // Nothing is drawn during the wait, so the screen is neither dimmed nor blocked.
    val steps = eligible.value ?: return
    // onDone runs from an effect rather than during composition; with no steps the tour ends
    // without ever showing.
    if (steps.isEmpty()) { LaunchedEffect(Unit) { onDone() }; return }
    LaunchedEffect(Unit) {
        Log.i("ClipnoteTour", "tour $kind: ${steps.size} steps (${steps.joinToString { it.title }})")
    }
    // Every exit path goes through here, so each ending is logged with its reason before onDone.
    val finish = remember(kind, onDone) {
        { how: String -> Log.i("ClipnoteTour", "tour $kind ended: $how"); onDone() }
    }

    // Index into steps; Back and Next change it, and it keys the per-step card height.
    var i by remember { mutableIntStateOf(0) }
    // Root position of the overlay, subtracted from anchor rects so root coordinates become local
    // ones.
    var origin by remember { mutableStateOf(Offset.Zero) }
    val d = LocalDensity.current
    // Margin added around the target on every side of the hole.
    val pad = with(d) { 6.dp.toPx() }

    // Fade in when the tour opens
    val alpha = remember { Animatable(0f) }
    // Fades the whole overlay in, card included, because alpha is applied on the outer
    // graphicsLayer.
    LaunchedEffect(Unit) { alpha.animateTo(1f, tween(250)) }

    // The system back gesture ends the tour rather than passing back to the screen beneath.
    BackHandler { finish("back") }

    BoxWithConstraints(
        Modifier
            .fillMaxSize()
            .zIndex(300f) // above everything else
            .graphicsLayer { this.alpha = alpha.value }
            .onGloballyPositioned { origin = it.positionInRoot() },
    ) {
        val step = steps[i]
        val screenW = with(d) { maxWidth.toPx() }
        val screenH = with(d) { maxHeight.toPx() }
        // If the anchor has gone since filtering, Rect.Zero gives a hole of only the padding
        // around the top-left corner.
        val local = anchorRect(step.anchor)?.translate(-origin.x, -origin.y) ?: Rect.Zero
        // Clamped to the screen first, then padded, so a target at an edge leaves a hole that
        // reaches up to pad past it.
        val hole = Rect(
            local.left.coerceIn(0f, screenW), local.top.coerceIn(0f, screenH),
            local.right.coerceIn(0f, screenW), local.bottom.coerceIn(0f, screenH),
        ).let { Rect(it.left - pad, it.top - pad, it.right + pad, it.bottom + pad) }

        // Dim everything except a rounded cutout around the target
        Canvas(Modifier.fillMaxSize()) {
            // The hole is a rounded rect with a 5 dp corner radius.
            val cutout = Path().apply {
                addRoundRect(RoundRect(hole, CornerRadius(5.dp.toPx())))
            }
            // Difference clipping lets the full-canvas rect skip the path, so no separate shape is
            // needed for the hole.
            clipPath(cutout, ClipOp.Difference) {
                drawRect(color = W.black(0.60f))
            }
        }

        val skip: () -> Unit = { finish("a tap on the dimmed area") }
        // Four strips around the hole end the tour on a tap; the hole itself stays usable.
        OverlayPart(0f, 0f, screenW, hole.top, skip)
        // The top and bottom strips span the full width, and the side strips only the hole's
        // height, so the four tile the dimmed area without overlap. A hole touching an edge leaves
        // an empty strip, which OverlayPart skips.
        OverlayPart(0f, hole.bottom, screenW, screenH, skip)
        OverlayPart(0f, hole.top, hole.left, hole.bottom, skip)
        OverlayPart(hole.right, hole.top, screenW, hole.bottom, skip)

        // 320 dp wide, or narrower so that 12 dp remain on each side of a small screen.
        val cardW = with(d) { minOf(320.dp.toPx(), screenW - 24.dp.toPx()) }
        val gap = with(d) { 10.dp.toPx() }
        val edge = with(d) { 10.dp.toPx() }
        // Measured card height, reset for each step
        var cardH by remember(i) { mutableStateOf(0f) }
        // Below the target if it fits, else above it, else pinned to the bottom edge
        var cardY = hole.bottom + gap
        // With gap and edge at 30 px, screenH 2000, hole 1600 to 1800 and cardH 400, the card
        // below would end at 2230, past 1970. Placed above, it starts at 1170, which is at least
        // 30 px from the top, so that position is used.
        if (cardY + cardH > screenH - edge) {
            val above = hole.top - gap - cardH
            // On the first frame of a step cardH is 0, so placement assumes no height until the
            // measured value arrives and triggers a recompute.
            cardY = if (above >= edge) above else screenH - edge - cardH
        }
        // Left-aligned with the hole but kept inside the edges: with screenW 1080, cardW 960 and
        // edge 30, x is limited to 30..90, so a hole at 500 gives 90.
        val cardX = hole.left.coerceIn(edge, screenW - edge - cardW)

        Box(
            Modifier
                // fixed card width
                .layout { measurable, constraints ->
                    val ph = measurable.measure(constraints.copy(minWidth = cardW.roundToInt(), maxWidth = cardW.roundToInt()))
                    // The layout is as big as the measured card and places it at zero; the offset
                    // after it does the positioning.
                    layout(ph.width, ph.height) { ph.place(0, 0) }
                }
                .onGloballyPositioned { cardH = it.size.height.toFloat() }
                .offset { IntOffset(cardX.roundToInt(), cardY.roundToInt()) }
                .shadow(24.dp, RoundedCornerShape(14.dp))
                .surface(SW.tour, W.white(0.09f), RoundedCornerShape(14.dp))
                .swallowClicks()
        ) {
            Column(Modifier.padding(15.dp)) {
                T(step.title, 14f, W.white, Wt.bold, Modifier.padding(end = 40.dp, bottom = 6.dp))
                T(step.description, 12f, SW.tourText, leading = 1.55f)
                Row(
                    Modifier.padding(top = 15.dp), verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The counter is hidden when only one step survived filtering.
                    if (steps.size > 1) T("${i + 1} of ${steps.size}", 11f, SW.tourMuted)
                    Spacer(Modifier.weight(1f))
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        // Dimmed on the first step, where the guard also makes it do nothing.
                        TourButton("Back", false, dim = i == 0) { if (i > 0) i-- }
                        // On the last step this finishes the tour; otherwise i advances first, so
                        // going from i = 0 logs "step 2 of N".
                        TourButton(if (i == steps.lastIndex) "Got it" else "Next", true) {
                            if (i == steps.lastIndex) finish("Got it") else {
                                i++; Log.i("ClipnoteTour", "tour $kind: step ${i + 1} of ${steps.size}")
                            }
                        }
                    }
                }
            }
            // Close button
            Box(
                Modifier.align(Alignment.TopEnd).size(54.dp, 36.dp)
                    .surface(W.white(0.06f), W.white(0.08f), r8)
                    .press(shape = r8) { finish("close box") },
                contentAlignment = Alignment.Center,
            ) { T("×", 14f, SW.tourButton, Wt.bold, leading = 1f) }
        }
    }
}

/**
 * Pill-shaped card button: primary is filled and bold; secondary has a faint fill and outline.
 */
@Composable
private fun TourButton(label: String, primary: Boolean, dim: Boolean = false, onClick: () -> Unit) {
    Box(
        Modifier
            .surface(
                if (primary) W.brandAmber else W.white(0.06f),
                if (primary) null else W.white(0.08f),
                r8,
            )
            .press(pressScale = 0.97f, shape = r8, onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 4.dp),
    ) {
        T(
            label,
            12f,
            when {
                // Primary is checked first, so dim has no effect on a primary button.
                primary -> W.black
                dim -> SW.tourMuted
                else -> SW.tourButton
            },
            if (primary) Wt.bold else Wt.normal,
            leading = 1.5f,
        )
    }
}

/**
 * Registers this element as a tour anchor under [key] while it is composed.
 */
fun Modifier.tourPart(key: String): Modifier = composed {
    // Keyed on key, so a changed key or leaving composition removes the old registration.
    DisposableEffect(key) { onDispose { TourAnchors.forget(key) } }
    // Re-reports the element's coordinates after every placement, keeping anchor rects current as
    // layout moves.
    onPlaced { TourAnchors.placed(key, it) }
}

/**
 * Invisible tap target covering the rectangle from (l, t) to (r, b) in overlay pixels.
 */
@Composable
private fun OverlayPart(l: Float, t: Float, r: Float, b: Float, onTap: () -> Unit) {
    // Empty or inverted rectangles draw nothing.
    if (r <= l || b <= t) return
    val d = LocalDensity.current
    // pointerInput(Unit) never restarts, so the tap reads the latest onTap through this state
    // instead of the first one captured.
    val tap by rememberUpdatedState(onTap)
    // Invisible strip that only catches taps
    Box(
        Modifier
            .offset { IntOffset(l.roundToInt(), t.roundToInt()) }
            .size(with(d) { (r - l).toDp() }, with(d) { (b - t).toDp() })
            .pointerInput(Unit) { detectTapGestures { tap() } },
    )
}
