/*
 * Lays a full-preview touch surface over the video. It draws the selected caption's dashed outline
 * with eight handles and the selected word's amber frame with corner and rotate knobs, and it
 * hosts the scope popup and the inline word editor. A remembered CaptionTouch performs the edits,
 * and a remembered TouchUi holds the shared state: the probed hits, the active caption, the live
 * box, the prompt and the id being edited. Snapshot flows re-probe the hits whenever the caption
 * can be edited. A plain tap goes through tap(), a finished box drag through release(), which sets
 * ui.prompt and brings up ScopePanel. Hits and boxes are in output pixels and are multiplied by
 * view width / ctl.outWidth for drawing.
 */
package com.rentaro.app.ui.editor.touch

import android.util.Log
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupPositionProvider
import androidx.compose.ui.window.PopupProperties
import com.rentaro.app.ui.design.Fonts
import com.rentaro.app.ui.design.T
import com.rentaro.app.ui.design.W
import com.rentaro.app.ui.design.Wt
import com.rentaro.app.ui.design.a
import com.rentaro.app.ui.design.press
import com.rentaro.app.ui.editor.EditorController
import com.rentaro.app.ui.editor.Mode
import com.rentaro.app.ui.editor.Selection
import com.rentaro.core.edit.EditorShell
import com.rentaro.core.model.Graphics
import com.rentaro.render.captions.WordProbe
import com.rentaro.render.graphics.GraphicsLayer
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlinx.coroutines.flow.collectLatest

/**
 * Two taps on the same word closer together than this many milliseconds open the inline editor
 * (see tap).
 */
private const val DOUBLE_TAP_MS = 300L
/**
 * Distance in dp from the top of the word frame to the centre of the rotate knob.
 */
private const val KNOB_GAP = 18f
private const val LONG_PRESS_MS = 500L
/**
 * Padding in dp added around the word's probed bounds; also the dash and gap length of the caption
 * outline.
 */
private const val PAD = 3f
private val AMBER = Color(0xFFF59E0B)
private val HANDLE_BORDER = Color(0xFF52525C)

/**
 * Touch over the whole preview: the selected caption's outline and handles,
 * the selected word's frame, the scope popup after a box drag and the
 * inline word editor.
 */
@Composable
fun CaptionTouchLayer(ctl: EditorController) {
    // CaptionTouch is rebuilt when the controller changes, while TouchUi is kept for the life of
    // this composition.
    val touch = remember(ctl) { CaptionTouch(ctl) }
    val ui = remember { TouchUi() }
    val density = LocalDensity.current
    val view = LocalView.current

    // follows the kind of selection (none / word / caption)
    LaunchedEffect(touch) {
        // Reducing the selection to a number means the flow emits only when the kind changes, not
        // when another word is picked; snapshotFlow skips values equal to the previous one.
        snapshotFlow {
            when (ctl.selection) {
                is Selection.Word -> 1
                is Selection.Lines -> 2
                else -> 0
            }
        }.collect { kind ->
            if (kind != 0) ctl.listFocus = false
        }
    }

    // The demo gets lambdas, so it reads the window origin and the layer width at the moment it
    // needs them rather than values captured now.
    LaunchedEffect(touch) { TouchDemo.run(ctl, touch, view, { ui.origin }, { ui.w.toFloat() }) }

    // an open tool takes the keyboard focus away from the list
    LaunchedEffect(ctl.openTool) { if (ctl.openTool != null) ctl.listFocus = false }

    // re-probes the caption under the selection whenever it can be edited
    LaunchedEffect(touch) {
        // The key lists every input that can move the words, so any change in project, playhead,
        // selection or settled emits a new key. collectLatest cancels an unfinished probe when a
        // newer key arrives. A null key, during playback, in a mode or with no word or caption
        // selected, leaves the previous hits untouched.
        snapshotFlow {
            val sel = ctl.selection
            if (!ctl.playing && ctl.mode == Mode.NONE &&
                (sel is Selection.Lines || sel is Selection.Word)
            ) listOf(ctl.project, ctl.positionMs, sel, ui.settled) else null
        }.collectLatest { key ->
            if (key == null) return@collectLatest
            HitUpdater(ui, touch)(key)
        }
    }

    // The measured size lands in ui.w and ui.h, which the inline editor uses to scale output
    // pixels into the view.
    Box(
        Modifier.fillMaxSize()
            .onSizeChanged { ui.w = it.width.toFloat(); ui.h = it.height.toFloat() }
            // the window origin only feeds the demo log
            .then(if (TouchDemo.log) Modifier.onGloballyPositioned {
                ui.origin = it.positionInWindow()
            } else Modifier)
            // consumes what the layer's own handlers left over
            .sharedPointerInput {
                awaitPointerEventScope {
                    while (true) {
                        // The Final pass sees each change after every handler inside the layer.
                        // The loop runs until the pointer input is cancelled with the Box.
                        awaitPointerEvent(PointerEventPass.Final).changes.forEach { it.consume() }
                    }
                }
            }
    ) {
        Canvas(
            // The press (drag, pinch, long press) runs beside the plain tap below.
            Modifier.fillMaxSize().sharedPointerInput(remember(touch, density, view) { CaptionGestureHandler(ctl, ui, touch, density, view) })
                .sharedPointerInput {
                awaitEachGesture {
                    // A down already consumed by the gesture handler can still become a tap.
                    val down = awaitFirstDown(requireUnconsumed = false)
                    val fw = size.width.toFloat()
                    val fh = size.height.toFloat()
                    // A press on a graphic shown at the playhead never selects a caption or a
                    // word.
                    if (graphicAt(ctl, down.position, fw, fh)) return@awaitEachGesture
                    val up = waitForUpOrCancellation() ?: return@awaitEachGesture
                    // An up beyond touch slop from the down is a drag and is not treated as a tap.
                    if ((up.position - down.position).getDistance() > viewConfiguration.touchSlop) return@awaitEachGesture
                    // k is view pixels per output pixel; dividing by it maps the tap into output
                    // space, where the hits live. For example, a 540 px wide view with outWidth
                    // 1080 gives k = 0.5, so a tap at x = 100 becomes 200.
                    val k = fw / ctl.outWidth
                    // Any tap made while a caption is active counts as on its box; tap() then
                    // decides between a word and the caption.
                    val on = if (ui.active >= 0) On.BOX else On.BARE
                    tap(touch, ui, on, ui.active, ui.hits, Offset(up.position.x / k, up.position.y / k))
                }
            }
        ) {
            drawSelection(ctl, touch, ui, density.density)
        }
        // The popup stays up while ui.prompt is set. Its onDone also clears the live box, so the
        // outline falls back to the stored box.
        ui.prompt?.let { pr ->
            ScopePanel(ctl, pr) {
                ui.prompt = null
                ui.boxLive = null
            }
        }
        // The editor needs both the word's hit and the word in the transcript; if either lookup
        // fails, editing is cleared instead.
        ui.editing?.let { id ->
            val h = ui.hits.firstOrNull { it.id == id }
            val word = ctl.project.transcript?.words?.firstOrNull { it.id == id }
            if (h != null && word != null) {
                InlineEdit(ctl, touch, ui, h, word.text, density.density)
            } else {
                ui.editing = null
            }
        }
    }
    // Back is taken only while the popup shows. It cancels the pending box gesture and does the
    // same cleanup as onDone.
    BackHandler(ui.prompt != null) {
        ui.prompt?.g?.cancel()
        ui.prompt = null
        ui.boxLive = null
    }
}

/**
 * Scales an output-space hit into view pixels and pads each side by PAD dp. For example, with left
 * 100, k 0.5 and dp 2, the pad is 6 and the left edge is 44.
 */
internal fun wordFrame(h: WordProbe.Hit, k: Float, dp: Float): Rect {
    val p = dp * PAD
    return Rect(h.left * k - p, h.top * k - p, h.right * k + p, h.bottom * k + p)
}

/**
 * Four corners and four edge midpoints, clockwise from the top-left.
 */
internal fun handlesOf(r: Rect): List<Offset> = listOf(
    r.topLeft, Offset(r.center.x, r.top), r.topRight, Offset(r.right, r.center.y),
    r.bottomRight, Offset(r.center.x, r.bottom), r.bottomLeft, Offset(r.left, r.center.y),
)

/**
 * Rounds to three decimals; an em at or below 0.5 px falls back to 16. For example, 24 px with
 * emPx 16 gives 1.5.
 */
internal fun pxToEm(px: Float, emPx: Float): Float =
    (px / (if (emPx > 0.5f) emPx else 16f) * 1000f).roundToInt() / 1000f

/**
 * A line's own fontScale wins over the style-wide sizeScale.
 */
internal fun effectiveScale(ctl: EditorController, key: String): Float =
    ctl.project.style.lines[key]?.fontScale ?: ctl.project.style.sizeScale

/** True when [p] falls inside a graphic shown at the playhead (its box rotated back). */
internal fun graphicAt(ctl: EditorController, p: Offset, fw: Float, fh: Float): Boolean {
    // boxOnFrame is read as centre x, centre y, width, height and rotation in degrees. A graphic
    // whose metadata is missing or whose box throws is skipped. The tap offset is rotated by minus
    // the angle into the box's unrotated frame. For example, 10 px right of centre on a box turned
    // 90° gives lx 0 and ly -10, which is checked against the half height.
    val g = ctl.graphics
    val t = ctl.positionMs
    for (inst in Graphics.at(g.graphics, t)) {
        val meta = g.meta(inst.templateId) ?: continue
        val b = runCatching { GraphicsLayer.boxOnFrame(meta, inst, t, fw, fh) }.getOrNull() ?: continue
        val a = Math.toRadians(-b[4].toDouble())
        val dx = p.x - b[0]
        val dy = p.y - b[1]
        val lx = cos(a) * dx - sin(a) * dy
        val ly = dx * sin(a) + dy * cos(a)
        if (abs(lx) <= b[2] / 2f && abs(ly) <= b[3] / 2f) return true
    }
    return false
}

/** A tap selects the word under it; a second tap on the same word opens inline edit. */
internal fun tap(touch: CaptionTouch, ui: TouchUi, on: On, active: Int, hits: List<WordProbe.Hit>, q: Offset) {
    // Taps on the bare preview, on resize handles, word corners or the word knob, or with no
    // active caption, change nothing.
    if (on == On.BARE || on == On.RESIZE || on == On.WORD_CORNER || on == On.WORD_KNOB || active < 0) return
    // Tolerance handed to contains, two stage-scale units around each word.
    val slop = touch.stageScale() * 2f
    // Only words of the active caption count; where hits overlap, the last one in the list wins.
    val id = hits.lastOrNull { touch.lineOf(it.id) == active && it.contains(q.x, q.y, slop) }?.id
    val now = System.currentTimeMillis()
    if (id != null) {
        // A second tap on the same word within DOUBLE_TAP_MS opens the editor. Clearing
        // lastTapWord makes a third tap start a fresh pair.
        if (ui.lastTapWord == id && now - ui.lastTapAt < DOUBLE_TAP_MS) {
            touch.selectWord(id)
            ui.editing = id
            ui.lastTapWord = null
            return
        }
        touch.selectWord(id)
        ui.lastTapWord = id
        ui.lastTapAt = now
        return
    }
    // A tap inside the box that misses every word selects the whole caption and resets the
    // double-tap tracking.
    if (on == On.BOX) {
        touch.selectCaption(active)
        ui.lastTapWord = null
    }
}

/** Ends a box drag: a moved box opens the scope popup, anything else drops the live box. */
internal fun release(ui: TouchUi, g: CaptionTouch.BoxGesture?, on: On, k: Float) {
    // With no gesture, or one that never moved, the live box is dropped and no popup opens.
    if (g == null || !g.moved) {
        ui.boxLive = null
        return
    }
    val b = ui.boxLive
    // The live box is scaled from output space into the view to anchor the popup; without one, the
    // anchor is Rect.Zero.
    val view = if (b != null) Rect(b[0] * k, b[1] * k, b[2] * k, b[3] * k) else Rect.Zero
    // The popup goes above the box when the box sits in the lower half (yPercent 50 or more), and
    // below it otherwise.
    ui.prompt = Prompt(g, on == On.RESIZE, view, g.box.yPercent >= 50f)
    if (TouchDemo.log) {
        Log.i(
            "EditorTouch",
            "caption drag released: caption ${g.i + 1} ${if (on == On.RESIZE) "sized" else "moved"}, " +
                "targets ${g.targets.map { it + 1 }}"
        )
    }
}

private fun DrawScope.drawSelection(ctl: EditorController, touch: CaptionTouch, ui: TouchUi, dp: Float) {
    // Draws nothing during playback, while a mode is on, without a word or caption selection, or
    // when the active caption is not selected.
    if (ctl.playing || ctl.mode != Mode.NONE) return
    val sel = ctl.selection
    if (sel !is Selection.Lines && sel !is Selection.Word) return
    val active = ui.active
    if (active < 0 || !touch.captionSelected(active)) return
    val k = size.width / ctl.outWidth
    val hits = ui.hits
    val boxLive = ui.boxLive
    // During a drag, the live box (left, top, right, bottom in output pixels) wins over the stored
    // box.
    val r = if (boxLive != null) {
        Rect(boxLive[0] * k, boxLive[1] * k, boxLive[2] * k, boxLive[3] * k)
    } else {
        val box = touch.boxOf(active, hits) ?: return
        Rect(box.left * k, box.top * k, box.right * k, box.bottom * k)
    }
    val dash = PAD * dp
    val line = dp * 1f
    drawRect(
        W.white(0.55f), r.topLeft, r.size,
        style = Stroke(width = line, pathEffect = PathEffect.dashPathEffect(floatArrayOf(dash, dash)))
    )
    // Handles are 16 dp squares centred on each handle point, white with a grey border.
    val knob = 16f * dp
    for (c in handlesOf(r)) {
        val tl = Offset(c.x - knob / 2f, c.y - knob / 2f)
        val corner = 4f * dp
        drawRoundRect(Color.White, tl, Size(knob, knob), CornerRadius(corner))
        drawRoundRect(HANDLE_BORDER, tl, Size(knob, knob), CornerRadius(corner), style = Stroke(line))
    }
    // The word frame is hidden while its text is edited inline or while the box is being dragged.
    if (sel is Selection.Word && ui.editing == null && boxLive == null) {
        val h = hits.firstOrNull { it.id == sel.wordId } ?: return
        val f = wordFrame(h, k, dp)
        // ui.live carries the word motion in progress; when it is null, the frame is drawn unmoved
        // at scale 1.
        val motion = ui.live ?: Live(0f, 0f, 1f, 0f)
        // The shift comes first, then rotation and scale about the frame's centre, so the frame
        // turns and grows in place.
        translate(motion.dx, motion.dy) {
            rotate(motion.dr, f.center) {
                scale(motion.k, motion.k, f.center) {
                    val shadow = Color.Black.copy(alpha = 0.35f)
                    // The shadow starts 0.75 dp up and left and is 1.5 dp larger, so it sits
                    // centred around the amber stroke.
                    val o = 0.75f * dp
                    val grow = 1.5f * dp
                    val radius = dp * 2f
                    drawRoundRect(
                        shadow, f.topLeft - Offset(o, o), Size(f.width + grow, f.height + grow),
                        CornerRadius(radius), style = Stroke(line)
                    )
                    drawRoundRect(AMBER, f.topLeft, f.size, CornerRadius(radius), style = Stroke(grow))
                    val c = 9f * dp
                    for (p in listOf(f.topLeft, f.topRight, f.bottomLeft, f.bottomRight)) {
                        val tl = Offset(p.x - c / 2f, p.y - c / 2f)
                        drawRoundRect(Color.White, tl, Size(c, c), CornerRadius(line))
                        drawRoundRect(AMBER, tl, Size(c, c), CornerRadius(line), style = Stroke(line))
                    }
                    // the rotate knob above the word
                    val knobY = f.top - KNOB_GAP * dp
                    // The stem runs from the bottom of the knob circle down to the frame's top
                    // edge.
                    val knobR = 12f * dp / 2f
                    drawLine(AMBER, Offset(f.center.x, knobY + knobR), Offset(f.center.x, f.top), line)
                    drawCircle(Color.White, knobR, Offset(f.center.x, knobY))
                    drawCircle(AMBER, knobR, Offset(f.center.x, knobY), style = Stroke(line))
                }
            }
        }
    }
}

/** After a box drag: which captions the new position or size applies to. */
@Composable
private fun ScopePanel(ctl: EditorController, pr: Prompt, onDone: () -> Unit) {
    // Gap in pixels between the box edge and the popup.
    val gap = with(LocalDensity.current) { 8.dp.roundToPx() }
    // centred on the box, above or below it, kept inside the window
    val provider = remember(pr) {
        object : PopupPositionProvider {
            override fun calculatePosition(
                anchorBounds: IntRect,
                windowSize: IntSize,
                layoutDirection: LayoutDirection,
                popupContentSize: IntSize,
            ): IntOffset {
                // boxView is relative to the layer, so adding the anchor's window position gives
                // window coordinates.
                val cx = anchorBounds.left + pr.boxView.center.x
                // The popup is centred on the box, then clamped. coerceAtLeast(0) keeps the range
                // valid when the popup is wider than the window. For example, window 1080, popup
                // 400 and cx 100 give -100, clamped to 0.
                val x = (cx - popupContentSize.width / 2f).roundToInt()
                    .coerceIn(0, (windowSize.width - popupContentSize.width).coerceAtLeast(0))
                val y = (if (pr.above) {
                    // Above: the popup's bottom edge sits gap pixels over the box's top.
                    anchorBounds.top + pr.boxView.top.roundToInt() - gap - popupContentSize.height
                } else {
                    anchorBounds.top + pr.boxView.bottom.roundToInt() + gap
                }).coerceIn(0, (windowSize.height - popupContentSize.height).coerceAtLeast(0))
                return IntOffset(x, y)
            }
        }
    }
    val sel = ctl.selection
    val kind = if (sel is Selection.Word) "word" else if (sel is Selection.Lines) "caption" else "none"
    // The stored scope pick, read for the current selection kind, decides which option is lit.
    val allLit = EditorShell.livePick(ctl.styleScopePick, kind) == "all"
    val n = pr.g.targets.size

    // Applies the drag to all captions or only to the targets, closes the popup through onDone,
    // then logs where captions now sit.
    fun choose(all: Boolean, how: String = "chose") {
        if (TouchDemo.log) {
            Log.i(
                "EditorTouch",
                "release panel: $how " +
                    (if (all) "All captions" else if (n > 1) "Only selected ($n)" else "Only this caption")
            )
        }
        val g = pr.g
        if (all) g.all() else g.only()
        onDone()
        if (TouchDemo.log) placesLog(ctl)
    }

    fun outside() {
        // Counts picked captions only for a caption selection; a word selection gives 0.
        val picked = (ctl.selection as? Selection.Lines)?.indices?.size ?: 0
        // "block" writes to the targets only, "all" writes to every caption, and any other answer
        // cancels the drag.
        when (EditorShell.dismissedScope(picked, n, 0)) {
            "block" -> choose(false, "a tap outside: wrote")
            "all" -> choose(true, "a tap outside: wrote")
            else -> {
                pr.g.cancel()
                onDone()
            }
        }
    }

    if (TouchDemo.log) {
        LaunchedEffect(pr) {
            val only = if (n > 1) "Only selected ($n)" else "Only this caption"
            // The behind option is left out of the log for the big_reveal template, as the row
            // further down is.
            val behind = if (ctl.project.style.templateId == "big_reveal") emptyList()
            else listOf(if (n > 1) "Behind the subject ($n captions)" else "Behind the subject")
            Log.i(
                "EditorTouch",
                "release panel: " + (behind +
                    if (allLit) listOf("All captions (lit)", only) else listOf("$only (lit)", "All captions"))
                    .joinToString(" | ")
            )
        }
    }
    Popup(
        popupPositionProvider = provider,
        onDismissRequest = { outside() },
        properties = PopupProperties(focusable = false, dismissOnClickOutside = true),
    ) {
        Column(
            Modifier.width(IntrinsicSize.Max).widthIn(min = 160.dp)
                .shadow(24.dp, RoundedCornerShape(8.dp))
                .background(W.zinc900.a(0.95f), RoundedCornerShape(8.dp))
                .border(1.dp, W.white(0.15f), RoundedCornerShape(8.dp))
                .padding(8.dp)
        ) {
            // Local composables let the two options swap order according to allLit.
            @Composable
            fun Only() {
                Box(
                    Modifier.padding(top = 4.dp).fillMaxWidth()
                        .background(if (allLit) W.zinc700 else W.amber500, RoundedCornerShape(6.dp))
                        .press(shape = RoundedCornerShape(6.dp)) { choose(false) }
                        .padding(horizontal = 12.dp, vertical = 6.dp)
                ) {
                    T(
                        if (n > 1) "Only selected ($n)" else "Only this caption", 12f, Color.White, Wt.medium,
                        maxLines = 1
                    )
                }
            }

            @Composable
            fun All() {
                Column(
                    Modifier.padding(top = 4.dp).fillMaxWidth()
                        .background(if (allLit) W.amber500 else W.zinc700, RoundedCornerShape(6.dp))
                        .press(shape = RoundedCornerShape(6.dp)) { choose(true) }
                        .padding(horizontal = 12.dp, vertical = 6.dp)
                ) {
                    T("All captions", 12f, Color.White, Wt.medium, maxLines = 1)
                    T(
                        if (pr.resize) "replaces every per caption size" else "replaces every per caption position",
                        9.5f, Color.White.copy(alpha = 0.7f), leading = 1.25f, maxLines = 1
                    )
                }
            }

            if (ctl.project.style.templateId != "big_reveal") {
                // The row shows On only when every target line is behind; a target index with no
                // line counts as off.
                val on = pr.g.targets.all { ctl.lines.getOrNull(it)?.behind == true }
                Row(
                    Modifier.fillMaxWidth()
                        .background(if (on) W.emerald500 else W.zinc700, RoundedCornerShape(6.dp))
                        .press(shape = RoundedCornerShape(6.dp)) { ctl.toggleBehind(pr.g.targets) }
                        .padding(horizontal = 12.dp, vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    T(
                        if (n > 1) "Behind the subject ($n captions)" else "Behind the subject", 12f, Color.White,
                        Wt.medium, Modifier.weight(1f), maxLines = 1
                    )
                    T(
                        if (on) "\u2713 On" else "Off", 10f, Color.White.copy(alpha = 0.9f),
                        modifier = Modifier.padding(start = 12.dp)
                    )
                }
                Box(Modifier.padding(vertical = 4.dp).fillMaxWidth().height(1.dp).background(W.white(0.1f)))
            }
            T(
                if (pr.resize) "Apply size to:" else "Apply position to:", 10f, W.zinc400, Wt.medium,
                Modifier.padding(start = 4.dp, end = 4.dp, bottom = 2.dp)
            )
            // the lit choice comes first
            if (allLit) {
                All()
                Only()
            } else {
                Only()
                All()
            }
        }
    }
}

internal fun placesLog(ctl: EditorController) {
    val style = ctl.project.style
    // Each caption is keyed by its first word id. Captions without words, or without their own box
    // in style.lines, are left out. Numbers are 1-based and percentages rounded.
    val own = ctl.project.captions.mapIndexedNotNull { i, c ->
        c.wordIds.firstOrNull()?.let { key ->
            style.lines[key]?.box?.let { b ->
                "${i + 1}: ${b.xPercent.roundToInt()},${b.yPercent.roundToInt()}"
            }
        }
    }
    Log.i(
        "EditorTouch",
        "places now: the video's ${style.xPercent.roundToInt()},${style.yPercent.roundToInt()}; " +
            "captions with their own: " + own.ifEmpty { listOf("none") }.joinToString(" ")
    )
}

/** A text field over the word, retyping it when done or when focus leaves. */
@Composable
private fun InlineEdit(
    ctl: EditorController,
    touch: CaptionTouch,
    ui: TouchUi,
    h: WordProbe.Hit,
    text: String,
    dp: Float,
) {
    // Before the layer is measured, k falls back to 1.
    val k = if (ui.w > 0f) ui.w.toFloat() / ctl.outWidth else 1f
    // Keyed on the word id, so a new word starts with its full text selected and typing replaces
    // it.
    var edit by remember(h.id) { mutableStateOf(TextFieldValue(text, TextRange(0, text.length))) }
    val focus = remember { FocusRequester() }
    // done stops end() from running twice, for example on Done and then on the focus loss that
    // follows.
    var done by remember(h.id) { mutableStateOf(false) }
    // Focus loss ends the edit only after the field has held focus, so the first unfocused
    // callback does not close it.
    var hadFocus by remember(h.id) { mutableStateOf(false) }
    // requestFocus throws when the requester is not attached yet; runCatching keeps that from
    // escaping the effect.
    LaunchedEffect(h.id) { runCatching { focus.requestFocus() } }

    // Committing retypes the word with the edited text. Clearing ui.editing removes this editor
    // from the composition.
    fun end(commit: Boolean) {
        if (done) return
        done = true
        if (commit) touch.retype(h.id, edit.text)
        ui.editing = null
    }

    // The font is 90% of the word's em in view pixels, clamped to between 10 and 60 dp.
    val fontPx = max(10f * dp, min(60f * dp, h.emPx * k * 0.9f))
    val wordW = (h.right - h.left) * k
    val pad = dp * 24f
    // The width is at least the word plus 24 dp and grows about 0.62 font pixels per character, up
    // to 260 dp. For example, dp 2, fontPx 40 and 5 characters give 172; for a 100 px word that is
    // max(148, 172) = 172.
    val boxW = max(wordW + pad, min(dp * 260f, edit.text.length * fontPx * 0.62f + pad))
    // The field is centred on the word's centre, converted to view pixels.
    val cx = (h.left + h.right) / 2f * k
    val cy = (h.top + h.bottom) / 2f * k
    // The height is one and a quarter lines of the font plus 4 dp.
    val boxH = 1.25f * fontPx + 4f * dp
    BasicTextField(
        value = edit,
        onValueChange = { edit = it },
        modifier = Modifier
            .offset { IntOffset((cx - boxW / 2f).roundToInt(), (cy - boxH / 2f).roundToInt()) }
            .width((boxW / dp).dp)
            .shadow(24.dp, RoundedCornerShape(6.dp))
            .background(Color.Black.copy(alpha = 0.85f), RoundedCornerShape(6.dp))
            .border(1.dp, W.amber400.a(0.8f), RoundedCornerShape(6.dp))
            .padding(horizontal = 6.dp, vertical = 2.dp)
            .focusRequester(focus)
            .onFocusChanged {
                if (hadFocus && !it.isFocused) end(true)
                hadFocus = it.isFocused
            },
        textStyle = TextStyle(
            color = Color.White,
            fontSize = (fontPx / dp).sp,
            fontWeight = Wt.semibold,
            fontFamily = Fonts.geist,
            textAlign = TextAlign.Center,
        ),
        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
        keyboardActions = KeyboardActions(onDone = { end(true) }),
        singleLine = true,
        cursorBrush = SolidColor(W.amber400),
    )
}
