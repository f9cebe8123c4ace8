/*
 * Handles one touch on the caption stage, from first contact to lift. It first gives up the press
 * during playback, in a mode, while text is edited, before layout, or when a graphic owns it, and
 * settles any open prompt. It then sorts the press into an On value: the cued word's knob, corners
 * and body, then the selected caption's handles and box, then an unselected caption's press area.
 * A loop follows pointer events until the press ends: a timeout opens the selection tools, a
 * second finger starts a pinch, one finger drags through BoxGesture, WordGesture or SizeGesture,
 * and the lift either taps or releases. The finally block clears ui.dragging and bumps ui.settled
 * whenever a drag or pinch ran.
 */
package com.rentaro.app.ui.editor.touch

import android.util.Log
import android.view.HapticFeedbackConstants
import android.view.View
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import com.rentaro.app.ui.editor.EditorController
import com.rentaro.app.ui.editor.Mode
import com.rentaro.app.ui.editor.Selection
import com.rentaro.core.edit.CaptionHitMath
import com.rentaro.core.model.WordKeys
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.roundToInt

/** The press: takes the finger, decides what it is on, and drives the drag, the pinch and
 *  the long press until it lifts. */
internal suspend fun AwaitPointerEventScope.captionPressGesture(
    ctl: EditorController, ui: TouchUi, touch: CaptionTouch,
    density: Density, hr: Float, view: View, slop: Float,
) {
    val down = awaitFirstDown()
    // Read once at the press, so a player that starts later does not end a gesture already under
    // way.
    val playerRunning = ctl.playingNow() // what the player reports right now
    if (TouchDemo.log) Log.i("RentaroTouch", "down ${(ui.origin.x + down.position.x).toInt()} ${(ui.origin.y + down.position.y).toInt()} | " +
        "playing=${ctl.playing} player=$playerRunning mode=${ctl.mode} editing=${ui.editing != null} graphic=${ctl.graphics.selectedId}")
    // No caption gestures while playing, in a mode, while editing text, or before layout.
    if (playerRunning || ctl.mode != Mode.NONE || ui.editing != null || ui.w <= 0f) return
    // A graphic is above the captions: its press is its own.
    if (ctl.graphics.selectedId != null || graphicAt(ctl, down.position, ui.w, ui.h)) {
        if (TouchDemo.log) Log.i("RentaroTouch", "  -> a graphic's")
        return
    }
    // A press on the picture settles an open prompt (one caption, or the selection when it
    // holds more) and closes it.
    ui.prompt?.let { p ->
        p.g.only()
        if (TouchDemo.log) {
            val n = p.g.targets.size
            Log.i("RentaroTouch", "release panel: a press on the picture: wrote ${if (n > 1) "Only selected ($n)" else "Only this caption"}")
            placesLog(ctl)
        }
        // The prompt and the live box outline are cleared whether or not logging is on.
        ui.prompt = null
        ui.boxLive = null
    }

    // Example: a stage 540 px wide over a 1080 px output gives scale 0.5, so toVideo maps the
    // stage point (100, 50) to the video point (200, 100).
    val scale = ui.w / ctl.outWidth                             // stage px per video px
    fun toVideo(p: Offset) = Offset(p.x / scale, p.y / scale)

    val hits = touch.hits()                                     // finger-proof words of the cued caption
    val active = touch.activeLine(hits)                         // the active caption
    // Stored on ui before any early return below, so they describe this press even when it turns
    // out not to be ours.
    ui.hits = hits; ui.active = active
    val sel = ctl.selection
    val cueWord = (sel as? Selection.Word)?.wordId
    // An active index of -1 means no cued caption: boxSelected is then false and box is null.
    val boxSelected = active >= 0 && touch.captionSelected(active)
    val box = if (active >= 0) touch.boxOf(active, hits) else null
    // A cued word exists only when its caption is selected, the selection is a single word, and
    // that word is among the drawn hits.
    val cue = if (boxSelected && cueWord != null) hits.firstOrNull { it.id == cueWord } else null
    var hit = On.NONE
    val pvid = toVideo(down.position)
    if (cue != null) {
        val f = wordFrame(cue, scale, density.density)
        // The rotation knob sits 18 dp above the top center of the word frame, e.g. 36 px above it
        // at density 2.
        val knob = Offset(f.center.x, f.top - 18 * density.density)
        // Tested in order, so the knob, with its wider 1.3 × hr radius, wins over a corner, and a
        // corner wins over the body grown by 4 dp.
        when {
            (down.position - knob).getDistance() <= hr * 1.3f -> hit = On.WORD_KNOB
            listOf(f.topLeft, f.topRight, f.bottomLeft, f.bottomRight).any { (down.position - it).getDistance() <= hr } -> hit = On.WORD_CORNER
            f.inflate(4.dp.toPx()).contains(down.position) -> hit = On.WORD_BODY
        }
    }
    // Stays -1 unless the selected-box test runs; a resize drag later reads it to pick its
    // behaviour.
    var bestI = -1
    if (hit == On.NONE && box != null && boxSelected) {
        // The selected caption's handles, else its box.
        val r = Rect(box.left * scale, box.top * scale,
                     box.right * scale, box.bottom * scale)
        // The box is scaled from video px to stage px before its handles are placed.
        val hd = handlesOf(r)
        val gripped = hits.any { touch.lineOf(it.id) == active &&              // a word of THIS line grips
            it.contains(pvid.x, pvid.y, touch.stageScale() * 2f) }
        var bestD = Float.MAX_VALUE
        // Picks the nearest handle; on equal distances the lower index is kept.
        hd.forEachIndexed { i, p -> val d = (down.position - p).getDistance(); if (d < bestD) { bestD = d; bestI = i } }
        // The middle handles (1 and 5) give way to a word of this line under the finger.
        if (bestD <= hr && !(gripped && (bestI == 1 || bestI == 5))) hit = On.RESIZE
        else if (r.inflate(4.dp.toPx()).contains(down.position)) hit = On.BOX
    }
    if (hit == On.NONE && box != null && !boxSelected) {
        // A press on an unselected caption selects it: its words within slop, or its box
        // grown to the touch floor.
        val slopV = touch.stageScale() * 8f
        val onWord = hits.filter { touch.lineOf(it.id) == active }.any {
            it.contains(pvid.x, pvid.y, slopV) }
        // floorV is the minimum target handed to inPressBox together with slopV.
        val floorV = CaptionHitMath.touchTarget(48f, density.density, scale)
        val onBox = CaptionHitMath.inPressBox(pvid.x, pvid.y, box.left, box.top, box.right, box.bottom,
            slopV, floorV)
        if (onWord || onBox) hit = On.PRESS_SELECT
    }
    if (TouchDemo.log) Log.i("RentaroTouch", "  -> $hit | caption ${active + 1} of ${ctl.project.captions.size} at ${ctl.positionMs} ms, ${hits.size} words drawn, box ${box?.let { "${(ui.origin.x + it.left * scale).toInt()},${(ui.origin.y + it.top * scale).toInt()}-" +
        "${(ui.origin.x + it.right * scale).toInt()},${(ui.origin.y + it.bottom * scale).toInt()}" } ?: "none"}, selected=$boxSelected")
    // Nothing hit: with a selection the press is still followed (BARE) so its lift can tap;
    // without one it is not ours.
    if (hit == On.NONE) {
        // An unhit press with no line or word selection is left to other handlers.
        if (sel !is Selection.Lines && sel !is Selection.Word) return
        // A BARE press keeps the down event unconsumed; every other hit consumes it.
        hit = On.BARE
    } else down.consume()
    // Only a grip on a selected caption or on the cued word is held for the selection tools.
    val boxGrip = hit == On.BOX && boxSelected
    val wordGrip = hit == On.WORD_BODY
    // Fixed before a press-select turns hit into BOX, so a press that only selects a caption never
    // waits for the long-press timeout.
    val holdable = boxGrip || wordGrip
    val pressSelect = hit == On.PRESS_SELECT
    if (pressSelect) {
        touch.selectCaption(active)
        // Turning the hit into BOX lets the same press drag the caption it just selected, while
        // pressSelect keeps its lift from also counting as a tap.
        hit = On.BOX
    }

    val cue2 = cue
    val cRect = cue2?.let { wordFrame(it, scale, density.density) }
    // Without a cued word, or with an emPx of 0.5 or less, 16 px stands in for one em.
    val em = cue2?.emPx?.takeIf { it > 0.5f } ?: 16f
    var ca0 = 0f
    if (cRect != null) {
        // The starting angle, in radians, of the finger around the word center; knob drags rotate
        // by the change from it.
        ca0 = atan2(down.position.y - cRect.center.y, down.position.x - cRect.center.x)
    }
    val longTimeoutMs = 500L
    val pressT0 = System.currentTimeMillis()
    // r0 and ca0p hold the pinch's starting finger distance and angle in degrees; cRotated latches
    // once a pinch has turned far enough.
    var moved = false; var pinched = false; var r0 = 1f; var ca0p = 0f; var cRotated = false
    var cbox: CaptionTouch.BoxGesture? = null; var cw: CaptionTouch.WordGesture? = null; var cs: CaptionTouch.SizeGesture? = null
    var longed = false // a long press opened the selection tools
    // Two fingers on a selection pinch it: the selected word scales and turns, lines scale by span.
    try {
        while (true) {
            // Only a holdable press that has not yet moved, pinched or long-pressed waits with a
            // deadline.
            val event = if (holdable && !moved && !longed && !pinched) {
                // The wait is whatever is left of 500 ms, e.g. 80 ms if 420 ms have passed; when
                // none is left the event is null at once.
                val left = longTimeoutMs - (System.currentTimeMillis() - pressT0)
                if (left <= 0L) null
                else withTimeoutOrNull(left) { awaitPointerEvent() }
            } else {
                awaitPointerEvent()
            }
            if (event == null) {
                // A null event means the deadline passed with no event: that is the long press.
                view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
                touch.openSelectionTools(hit == On.WORD_BODY)
                longed = true
                // The loop goes on so the lift is still awaited; longed now blocks dragging, the
                // tap and the timeout.
                continue
            }
            val downs = event.changes.filter { it.pressed }
            // A pinch can only begin before any drag or long press, with a line or word selection,
            // and uses the first two pressed pointers.
            if (!pinched && !moved && !longed && downs.size >= 2 && (ctl.selection is Selection.Lines || ctl.selection is Selection.Word)) {
                val p1 = downs[0].position; val p2 = downs[1].position
                r0 = (p1 - p2).getDistance().coerceAtLeast(1f)
                ca0p = Math.toDegrees(atan2((p1.y - p2.y).toDouble(), (p1.x - p2.x).toDouble())).toFloat()
                // the selected word, else the selected lines
                val cueIds = (ctl.selection as? Selection.Word)?.wordId
                // A word selection pinches that word; a line selection scales the lines through
                // SizeGesture.
                if (cueIds != null) cw = touch.WordGesture(listOf(cueIds))
                else cs = touch.SizeGesture()
                pinched = true
            }
            if (pinched) {
                ui.dragging = true
                // Every change is consumed while pinching, so other handlers never see these
                // fingers.
                event.changes.forEach { it.consume() }
                // With fewer than two fingers nothing is applied; the pinch ends only when no
                // finger is down.
                if (downs.size >= 2) {
                    val p1 = downs[0].position; val p2 = downs[1].position
                    // Example: fingers 100 px apart at the start and 150 px now give k = 1.5, so a
                    // word at s 1.2 goes to 1.8.
                    val k = (p1 - p2).getDistance() / r0
                    val g = cw
                    if (g != null) {
                        val base = g.base(g.ids.first())  // the word's starting transform
                        val next = ((base.s ?: 1f) * k).coerceIn(0.2f, 5f)
                        // Example: 1.837 becomes 183.7, rounds to 184, and is stored as 1.84.
                        val sNow = (next * 100f).roundToInt() / 100f // two decimals
                        val ca = Math.toDegrees(atan2((p1.y - p2.y).toDouble(), (p1.x - p2.x).toDouble())).toFloat()
                        // Wraps the turn into -180..180: from -170 to 170 degrees gives (340 +
                        // 540) % 360 - 180 = -20, not 340.
                        val dca = (ca - ca0p + 540f) % 360f - 180f
                        // The word keeps its starting angle until the turn first exceeds 4
                        // degrees; after that rotation stays engaged for the rest of the pinch.
                        if (!cRotated && abs(dca) > 4f) cRotated = true
                        val rNow = if (cRotated) WordKeys.snapAngle((base.r ?: 0f) + dca) else null
                        g.apply { _ -> base.copy(s = sNow, r = rNow ?: base.r) }
                    } else cs?.let { it.apply(it.start * k) }
                } else if (downs.isEmpty()) break
            } else {
                // The loop ends if the first finger no longer appears among the changes.
                val change = event.changes.firstOrNull { it.id == down.id } ?: break
                if (change.pressed) {
                    if (longed) change.consume()
                    else {
                        val delta = change.position - down.position
                        // A BARE press never drags.
                        val grip = hit != On.BARE
                        // Dragging begins once the finger travels the slop; after that moved keeps
                        // it going even if the finger comes back within the slop.
                        if ((moved || delta.getDistance() >= slop) && grip) {
                            ui.dragging = true
                            change.consume()
                            when (hit) {
                                On.BOX, On.RESIZE -> run {
                                    // Uses the box found at the press, recomputing it only when
                                    // that was null.
                                    val b0 = box ?: touch.boxOf(active, hits)
                                    if (b0 == null) return@run
                                    val sz = ctl.selection as? Selection.Lines
                                    // A multi-line selection drags all its lines in sorted order;
                                    // otherwise only the active caption is dragged.
                                    val targets = (sz?.indices?.sorted()?.takeIf { it.isNotEmpty() } ?: listOf(active))
                                    // Built on the first drag frame and reused, so g.start stays
                                    // the state at the press and delta is always measured from the
                                    // down position.
                                    val g = cbox ?: touch.BoxGesture(active, b0.key, b0.box, effectiveScale(ctl, b0.key),
                                        hit == On.RESIZE, targets).also { cbox = it }
                                    // Example: a 54 px move on a 540 px wide stage is a 10 percent
                                    // move.
                                    val dxPct = delta.x / ui.w * 100f; val dyPct = delta.y / ui.h * 100f
                                    val s = g.start
                                    if (hit == On.BOX) {
                                        // x is clamped so the box stays inside the frame: a 40
                                        // percent wide box keeps its center between 20 and 80; y
                                        // stays between 5 and 95.
                                        val nx = (s.xPercent + dxPct).coerceIn(s.widthPercent / 2, 100f - s.widthPercent / 2)
                                        val ny = (s.yPercent + dyPct).coerceIn(5f, 95f)
                                        g.preview(s.copy(xPercent = nx, yPercent = ny), null)
                                        // The live outline moves by the clamped shift in video px,
                                        // e.g. 10 percent of a 1080 px width is 108 px.
                                        val vdx = (nx - s.xPercent) * ctl.outWidth / 100f; val vdy = (ny - s.yPercent) * ctl.outHeight / 100f
                                        ui.boxLive = floatArrayOf(b0.left + vdx, b0.top + vdy, b0.right + vdx, b0.bottom + vdy)
                                    } else if (bestI == 2 || bestI == 3 || bestI == 4 || bestI == 0 || bestI == 6 || bestI == 7) {
                                        // Side and corner handles scale the width, and the font with it, about the
                                        // center; the top/bottom handles (1 and 5) move the box vertically.
                                        val sign = if (bestI == 2 || bestI == 3 || bestI == 4) 1f else -1f
                                        // Right-side handles (2, 3, 4) grow the width with a
                                        // rightward drag and left-side ones (0, 6, 7) with a
                                        // leftward one; the change is doubled because both sides
                                        // move. Example: width 50 with a 5 percent drag on handle
                                        // 3 gives 60, so k = 1.2 and the font goes to startFs ×
                                        // 1.2, clamped to 0.3..4.
                                        val newW = (s.widthPercent + sign * dxPct * 2f).coerceIn(20f, 98f)
                                        val k = newW / s.widthPercent
                                        val newFs = (g.startFs * k).coerceIn(0.3f, 4f)
                                        g.preview(s.copy(widthPercent = newW), newFs)
                                        // Each side moves half the width change, e.g. a 10 percent
                                        // change on a 1080 px output moves each edge 54 px.
                                        val wdx = (newW - s.widthPercent) / 2f * ctl.outWidth / 100f
                                        ui.boxLive = floatArrayOf(b0.left - wdx, b0.top, b0.right + wdx, b0.bottom)
                                    } else {
                                        // The remaining handles only move the box vertically,
                                        // under the same 5..95 clamp as a box drag.
                                        val newY = (s.yPercent + dyPct).coerceIn(5f, 95f)
                                        g.preview(s.copy(yPercent = newY), null)
                                        val hdy = (newY - s.yPercent) * ctl.outHeight / 100f
                                        ui.boxLive = floatArrayOf(b0.left, b0.top + hdy, b0.right, b0.bottom + hdy)
                                    }
                                }
                                On.WORD_BODY -> {
                                    // A WORD_BODY hit needs a cued word, and a cued word exists
                                    // only when cueWord is set, so the assertion holds here.
                                    val g = cw ?: touch.WordGesture(listOf(cueWord!!)).also { cw = it }
                                    val base = g.base(cueWord!!)
                                    // The stage movement is turned into video px, then into ems of
                                    // the word's size.
                                    val dxEm = pxToEm(delta.x / scale, em)
                                    val dyEm = pxToEm(delta.y / scale, em)
                                    g.apply { _ -> base.copy(dx = WordKeys.limit("dx", (base.dx ?: 0f) + dxEm),
                                                             dy = WordKeys.limit("dy", (base.dy ?: 0f) + dyEm)) }
                                    // The live preview is kept in stage px, unlike the em offsets
                                    // written to the word.
                                    ui.live = Live(delta.x, delta.y, 1f, 0f)
                                }
                                On.WORD_CORNER -> run {
                                    if (cRect == null) return@run
                                    val g = cw ?: touch.WordGesture(listOf(cueWord!!)).also { cw = it }
                                    val base = g.base(cueWord!!)
                                    val s0 = base.s ?: 1f
                                    val d0 = (down.position - cRect.center).getDistance()
                                    val d1 = (change.position - cRect.center).getDistance()
                                    // The scale follows the finger's distance from the word
                                    // center, e.g. 40 px at the press and 60 px now turn s 1.0
                                    // into 1.5; a press within half a pixel of the center leaves
                                    // the scale unchanged.
                                    val next = if (d0 < 0.5f) s0 else (s0 * d1 / d0).coerceIn(0.2f, 5f)
                                    // corner scale commits at three decimals
                                    val sNow = (next * 1000f).roundToInt() / 1000f
                                    g.apply { _ -> base.copy(s = sNow) }
                                    // The preview shows the scale relative to the starting one.
                                    ui.live = Live(0f, 0f, if (s0 > 0f) sNow / s0 else 1f, 0f)
                                }
                                On.WORD_KNOB -> run {
                                    if (cRect == null) return@run
                                    val g = cw ?: touch.WordGesture(listOf(cueWord!!)).also { cw = it }
                                    val base = g.base(cueWord!!)
                                    val ca = atan2(change.position.y - cRect.center.y, change.position.x - cRect.center.x)
                                    val prev = base.r ?: 0f
                                    // The turn since the press, converted from radians to degrees,
                                    // is added to the starting angle and then snapped.
                                    val nextAngle = WordKeys.snapAngle(prev + Math.toDegrees((ca - ca0).toDouble()).toFloat())
                                    g.apply { _ -> base.copy(r = nextAngle) }
                                    ui.live = Live(0f, 0f, 1f, nextAngle - prev)
                                }
                                else -> {}
                            }
                            // Set on the first drag frame for any hit, so the lift commits instead
                            // of tapping.
                            moved = true
                        }
                    }
                } else {
                    // The lift: a press that neither moved, held nor selected is a tap; a drag commits.
                    if (hit != On.BARE) change.consume()
                    // The tap receives the lift point in video px.
                    if (!moved && !longed && !pressSelect) tap(touch, ui, hit, active, hits, toVideo(change.position))
                    // Only a press that dragged is released; the pinch path leaves the loop
                    // without reaching this.
                    if (moved) release(ui, cbox, hit, scale)
                    break
                }
            }
        }
    } finally {
        // Runs on cancellation too, so a dragging flag never outlives the gesture, and settled
        // goes up once for each gesture that dragged or pinched.
        if (ui.dragging) { ui.dragging = false; ui.settled++ }
    }
}
