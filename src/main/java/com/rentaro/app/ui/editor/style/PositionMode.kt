/*
 * Builds the position-editing overlay for captions and single words. On entry it starts a
 * PositionSession, selects the caption nearest the play-head if nothing is selected, and seeks
 * into the selection. One StyleBind decides the scope ("word", "caption" or "all"). CaptionKeys
 * and WordKeyIo read keyed values at the current time, falling back to the stored look. The drag
 * layer, the arrow pad and the keyframe strip all write through place, sizeTo and nudge. Those
 * write to keyframes when a value is keyed; otherwise they write to the whole style for "all" or
 * to the bound caption or word.
 */
package com.rentaro.app.ui.editor.style

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.rentaro.app.ui.design.Lucide
import com.rentaro.app.ui.design.T
import com.rentaro.app.ui.design.W
import com.rentaro.app.ui.design.Wt
import com.rentaro.app.ui.design.a
import com.rentaro.app.ui.design.press
import com.rentaro.app.ui.design.r12
import com.rentaro.app.ui.design.r6
import com.rentaro.app.ui.design.r8
import com.rentaro.app.ui.design.surface
import com.rentaro.app.ui.editor.EditorController
import com.rentaro.app.ui.editor.Selection
import com.rentaro.app.ui.editor.inspect.KfGraphChip
import com.rentaro.app.ui.editor.sheets.quote
import com.rentaro.app.ui.editor.touch.PosNow
import com.rentaro.app.ui.editor.touch.PositionBoxLayer
import com.rentaro.core.edit.TimelineEdits
import com.rentaro.core.model.TWord
import com.rentaro.core.model.WordKeys
import com.rentaro.core.model.WordTransform
import kotlin.math.roundToInt
import androidx.compose.ui.draw.alpha

/**
 * Position mode: the drag box over the video, the scope chips, the nudge pad and a
 * scrub strip with the position keyframe controls.
 */
@Composable
fun BoxScope.PositionOverlay(ctl: EditorController) {
    // Keyed on Unit, this runs once each time the overlay enters composition, not on every
    // recomposition. autoPick is cleared first so a value from an earlier session cannot survive
    // when no caption gets picked here.
    LaunchedEffect(Unit) {
        PositionSession.begin(ctl.project)
        PositionSession.autoPick = null
        // With nothing selected, the caption nearest the play-head becomes the selection.
        val t = ctl.track.srcMs()
        if (ctl.selection is Selection.None) {
            // captionNear gives a negative index when nothing qualifies, and takeIf drops it, so
            // the selection stays None. After a pick, any stored scope pick whose first part is
            // "caption" is cleared.
            TimelineEdits.captionNear(ctl.project, t).takeIf { it >= 0 }?.let {
                ctl.selection = Selection.Lines(setOf(it))
                PositionSession.autoPick = it
                if (ctl.styleScopePick?.first == "caption") ctl.styleScopePick = null
            }
        }
        // Seek to the earliest selected caption unless the play-head is already inside one.
        val sel = (ctl.selection as? Selection.Lines)?.indices?.mapNotNull { ctl.lines.getOrNull(it) }.orEmpty()
        // A caption contains t only when startMs <= t < endMs. For a caption at 1000..2000, t =
        // 2000 counts as outside and triggers a seek to the earliest selected start. Indices past
        // the end of the lines are dropped by getOrNull, and a null from outMs skips the seek.
        if (sel.isNotEmpty() && sel.none { t >= it.startMs && t < it.endMs }) {
            ctl.track.outMs(sel.minOf { it.startMs })?.let(ctl::seek)
        }
    }
    DisposableEffect(Unit) {
        onDispose { }
    }

    // One bind for everything below: the scope a drag writes to.
    val bind = remember(ctl) { StyleBind(ctl) }
    // word is non-null only in word scope, and every branch below that picks between word and
    // caption behaviour tests it.
    val on = bind.scope == "word"
    val word = if (on) bind.word else null

    val pos = CaptionKeys(bind)
    val px = pos.valueAt("cap_x", bind.box.xPercent)
    val py = pos.valueAt("cap_y", bind.box.yPercent)
    // fsl and fsr are the caption position at the current time, handed to nudge as the point the
    // arrow offset is added to.
    val fsl = px; val fsr = py
    // Word offsets are stored in units of this size. With fontScale 1.5 and word scale 2, baseFs
    // is 96, so an offset dx of 0.25 shows as 24 px in the readout.
    val baseFs = bind.fontScale * 32f * (word?.scale ?: 1f)

    val wlk = bind.wordLook?.t ?: WordTransform()
    val wt = WordKeyIo(bind)
    // Both offsets fall back to the word look's own dx and dy, or 0 when the word has none.
    val wdx = wt.valueAt("w_x", wlk.dx ?: 0f)
    val wdy = wt.valueAt("w_y", wlk.dy ?: 0f)

    // The first lambda rereads the keyed values on each call instead of using px and py captured
    // above, so the layer sees the position at the time of the call. Width is clamped to 20..100,
    // the same range place uses.
    PositionBoxLayer(
        ctl,
        word != null,
        { PosNow(pos.valueAt("cap_x", bind.box.xPercent), pos.valueAt("cap_y", bind.box.yPercent),
            pos.valueAt("cap_w", bind.box.widthPercent).coerceIn(20f, 100f), pos.valueAt("cap_scale", bind.fontScale)) },
        { x2, y2 -> place(pos, bind, ctl, x2, y2) },
        { w2, s2 -> sizeTo(pos, bind, ctl, w2, s2) },
        { ax, ay -> nudge(word, bind, fsl, fsr, baseFs, wt, pos, ctl, ax, ay) },
    )

    // Top hints
    Column(modifier = Modifier
        .align(Alignment.TopCenter)
        .statusBarsPadding()
        .padding(start = 12.dp, top = 54.dp, end = 12.dp), verticalArrangement = Arrangement.spacedBy(4.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        // Scope chips appear only when the bind offers more than one scope.
        if (bind.scopes.size > 1) {
            Row(modifier = Modifier
                .surface(W.black(0.7f), W.white(0.1f), r12)
                .padding(2.dp), horizontalArrangement = Arrangement.spacedBy(2.dp), verticalAlignment = Alignment.Top) {
                bind.scopes.forEach { s ->
                    val active = s == bind.scope
                    // The caption label turns plural when the bind holds more than one key.
                    val label = if (s == "word") "This word" else if (s == "caption") if (bind.keys.size > 1) "These captions" else "This caption" else "All captions"
                    Box(modifier = Modifier
                        .heightIn(min = 36.dp)
                        .clip(r8)
                        .background(if (active) W.amber500 else Color.Transparent)
                        .press(shape = r8) { bind.setScope(s) }
                        .padding(horizontal = 12.dp), contentAlignment = Alignment.Center) {
                        T(label, 11f, if (active) W.black else W.zinc300, Wt.Bold)
                    }
                }
            }
        }
        // says plainly what the move will change
        val applies = when (bind.scope) {
            "all" -> "Applies to: every caption. It replaces each caption’s own position."
            "caption" -> {
                // idx is 1-based for display, so line index 0 reads as "caption 1".
                val idx = bind.lineIdx.firstOrNull()?.plus(1)
                if (bind.keys.size > 1) "Applies to: these ${bind.keys.size} captions only."
                else if (idx == null) "Applies to: this caption only."
                else "Applies to: caption $idx only."
            }
            else -> "Applies to: the word ${quote(word?.text)} only."
        }
        Box(modifier = Modifier
            .clip(r6)
            .background(W.black(0.6f))
            .padding(horizontal = 8.dp, vertical = 2.dp)) {
            T(applies, 10.5f, W.zinc200, align = TextAlign.Center, leading = 1.375f)
        }
    }

    // Readout and pad stay clear of the caption: at the top when it sits low, else at the bottom.
    val top = py > 55f
    Column(modifier = Modifier
        .align(if (top) Alignment.TopCenter else Alignment.BottomCenter)
        .then(if (top) Modifier.statusBarsPadding().padding(top = 128.dp) else Modifier.navigationBarsPadding().padding(bottom = 76.dp)),
        verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        // exact numbers
        val readout = if (word != null)
            "${word.text}  ·  X ${(wdx * baseFs).roundToInt()} px  ·  Y ${(wdy * baseFs).roundToInt()} px"
        else
            "X ${px.roundToInt()}%  ·  Y ${py.roundToInt()}%"
        Box(modifier = Modifier
            .clip(r6)
            .background(W.black(0.7f))
            .padding(horizontal = 8.dp, vertical = 2.dp)) {
            T(readout, 10f, W.amber300, mono = true, maxLines = 1)
        }

        // Arrow pad
        Column(verticalArrangement = Arrangement.spacedBy(4.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            // Each arrow step is 2. For a caption that is 2 percent of the frame; for a word,
            // nudge divides by baseFs, so a step shows as 2 px in the readout.
            Pad("ChevronUp") { nudge(word, bind, fsl, fsr, baseFs, wt, pos, ctl, 0f, -2f) }
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                Pad("ChevronLeft") { nudge(word, bind, fsl, fsr, baseFs, wt, pos, ctl, -2f, 0f) }
                // An empty box the size of a pad keeps the left and right arrows spaced as if a
                // centre button were there.
                Box(modifier = Modifier.size(44.dp))
                Pad("ChevronRight") { nudge(word, bind, fsl, fsr, baseFs, wt, pos, ctl, 2f, 0f) }
            }
            Pad("ChevronDown") { nudge(word, bind, fsl, fsr, baseFs, wt, pos, ctl, 0f, 2f) }
        }
    }

    // Scrub strip
    Row(modifier = Modifier
        .align(Alignment.BottomCenter)
        .navigationBarsPadding()
        .padding(start = 12.dp, end = 12.dp, bottom = 10.dp)
        .widthIn(max = 448.dp)
        .fillMaxWidth()
        .surface(W.black(0.75f), W.white(0.1f), r12)
        .padding(horizontal = 10.dp, vertical = 4.dp), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
        val ms = ctl.positionMs
        // Format is minutes:seconds.tenths. For example, ms = 125340 gives 2 minutes, 125 % 60 = 5
        // seconds and 1253 % 10 = 3 tenths, so "2:05.3".
        T("%d:%02d.%d".format(ms / 60000, (ms / 1000) % 60, (ms / 100) % 10), 11f, W.zinc200, modifier = Modifier.width(44.dp), mono = true, maxLines = 1)
        Box(modifier = Modifier
            .weight(1f)
            .height(32.dp), contentAlignment = Alignment.Center) {
            // The maximum is held to at least 1 ms, so an empty project still gives a non-zero
            // range.
            RangeBox(ms.toFloat(), 0f, ctl.outDurationMs.coerceAtLeast(1L).toFloat(), 10f, Modifier.fillMaxWidth(), { ctl.seek(it.toLong()) }, enabled = true)
        }

        // Position keyframes: jump to the neighbours, toggle one at the play-head, open the curve.
        val ks = if (word != null) listOf("w_x", "w_y") else listOf("cap_x", "cap_y")
        val has = if (word != null) ks.any { wt.has(it) } else ks.any { pos.has(it) }
        // For a caption, neighbour yields the time of the adjacent key, and the seek lambda is
        // remembered per controller and time.
        val prev: (() -> Unit)? = if (word != null) wt.prevOf(ks)
            else pos.neighbour(ks, false)?.let { at -> remember(ctl, at) { { ctl.seek(at) } } }
        val next: (() -> Unit)? = if (word != null) wt.nextOf(ks)
            else pos.neighbour(ks, true)?.let { at -> remember(ctl, at) { { ctl.seek(at) } } }
        // The jump arrows show only while at least one of the pair has any key.
        if (has) {
            Box(modifier = Modifier
                .size(32.dp, 40.dp)
                .press { prev?.invoke() }, contentAlignment = Alignment.Center) {
                Lucide("ChevronLeft", 16.dp, W.zinc300)
            }
        }
        val keyed = if (word != null) ks.any { wt.on(it) } else ks.any { pos.on(it) }
        // With more than one caption key bound, caption keyframes cannot be toggled and the
        // diamond is dimmed to 25 percent.
        val can = if (word != null) wt.can else bind.keys.size <= 1 && pos.can
        Box(modifier = Modifier
            .size(40.dp)
            .clip(r8)
            .background(if (keyed) W.amber400.a(0.15f) else Color.Transparent)
            .border(1.dp, if (keyed) W.amber400.a(0.6f) else if (has) W.amber400.a(0.3f) else W.white(0.12f), r8)
            .press(can, shape = r8) {
                // Current values are passed so that a newly added key records the position being
                // shown.
                if (word != null) wt.toggle(listOf("w_x" to wdx, "w_y" to wdy))
                else pos.toggle(listOf("cap_x" to px, "cap_y" to py))
            }
            .then(if (!can) Modifier.alpha(0.25f) else Modifier), contentAlignment = Alignment.Center) {
            Lucide("Diamond", 18.dp, if (!keyed && !has) W.zinc200 else W.amber300, filled = keyed)
            // The plus badge marks that pressing will add a key, not remove one.
            if (!keyed && can) {
                Box(modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .padding(3.dp)) {
                    Lucide("Plus", 10.dp, if (has) W.amber300 else W.zinc200, stroke = 3f)
                }
            }
        }
        if (has) {
            Box(modifier = Modifier
                .size(32.dp, 40.dp)
                .press { next?.invoke() }, contentAlignment = Alignment.Center) {
                Lucide("ChevronRight", 16.dp, W.zinc300)
            }
        }
        if (word != null) {
            // The word curve gets baseFs with unit "px", so its values can be shown in pixels; a
            // null curve shows no chip.
            wt.curve(listOf("w_x" to (wlk.dx ?: 0f), "w_y" to (wlk.dy ?: 0f)), "Position", "px", baseFs)?.let { KfGraphChip(it) }
        } else {
            pos.curve(listOf("cap_x" to bind.box.xPercent, "cap_y" to bind.box.yPercent), "Position", "%")?.let { KfGraphChip(it) }
        }
    }
}

/** Box drop: kept inside the frame, written to the keyframes when keyed, else to the current scope. */
private fun place(pos: CaptionKeys, bind: StyleBind, ctl: EditorController, x2: Float, y2: Float) {
    // x is clamped so the whole box stays inside the frame. With width 60, half is 30 and x must
    // lie in 30..70, so a drop at x = 10 lands at 30. y is clamped to 5..95.
    val half = (pos.valueAt("cap_w", bind.box.widthPercent).coerceIn(20f, 100f) / 2f)
    var x2 = x2.coerceIn(half, 100f - half)
    val y2 = y2.coerceIn(5f, 95f)
    // If either axis is keyed, both axes go to keyframes and the scope is not touched.
    if (pos.has("cap_x") || pos.has("cap_y")) {
        pos.set("cap_x", x2); pos.set("cap_y", y2); return
    }
    when (bind.scope) {
        // every caption: the style takes the spot and the per-caption boxes are dropped
        "all" -> ctl.edit("pos") { p -> p.copy(style = p.style.copy(
            yPercent = y2, xPercent = x2,
            lines = p.style.lines.mapValues { (_, l) -> l.copy(box = null) }.filterValues { !it.isEmpty })) }
        else -> bind.box("pos") { it.copy(xPercent = x2, yPercent = y2) }
    }
}

/** Handle drops: X is wrap width, Y is font scale. */
private fun sizeTo(pos: CaptionKeys, bind: StyleBind, ctl: EditorController, w: Float, s: Float) {
    // Width and scale are decided separately. Each keyed one goes to its keyframe, and each
    // unkeyed one goes to the scope below. The function returns early only when both are keyed.
    val hasW = pos.has("cap_w"); val hasS = pos.has("cap_scale")
    if (hasW) pos.set("cap_w", w); if (hasS) pos.set("cap_scale", s)
    if (hasW && hasS) return  // both are keyed; nothing else to write
    when (bind.scope) {
        // every caption: the style takes the size and the per-caption boxes and scales are dropped
        "all" -> ctl.edit("possize") { p -> p.copy(
            style = p.style.copy(
                sizeScale = if (hasS) p.style.sizeScale else s,
                widthPercent = if (hasW) p.style.widthPercent else w,
                lines = p.style.lines.mapValues { (_, l) -> l.copy(box = null, fontScale = null) }.filterValues { !it.isEmpty },
            )) }
        else -> bind.look("possize", { it }) { l -> l.copy(
            box = if (hasW) l.box else (l.box ?: bind.videoBox).copy(widthPercent = w),
            fontScale = if (hasS) l.fontScale else s,
        ) }
    }
}

/** Nudge: a word moves in font-size units (clamped to ±8), a caption in percent of the frame. */
private fun nudge(word: TWord?, bind: StyleBind, fsl: Float, fsr: Float, baseFs: Float, wt: WordKeyIo, pos: CaptionKeys, ctl: EditorController, ax: Float, ay: Float) {
    if (word != null) {
        // The offset grows by ax / baseFs font-size units and is clamped to ±8. With baseFs = 32,
        // a step of 2 adds 0.0625. The result then passes through WordKeys.applyGesture with wt.t.
        bind.wordLook("wmove") { prev ->
            val t = prev.t ?: WordTransform()
            WordKeys.applyGesture(prev, WordTransform(
                dx = ((t.dx ?: 0f) + ax / baseFs).coerceIn(-8f, 8f),
                dy = ((t.dy ?: 0f) + ay / baseFs).coerceIn(-8f, 8f),
            ), wt.t)
        }
    } else place(pos, bind, ctl, fsl + ax, fsr + ay)
}

/**
 * One square arrow button, 44 dp across, that scales to 0.95 while pressed.
 */
@Composable private fun Pad(icon: String, onClick: () -> Unit) {
    Box(modifier = Modifier
        .size(44.dp)
        .surface(W.black(0.7f), W.white(0.1f), r12)
        .press(pressScale = 0.95f, pressedBg = W.amber500.a(0.3f), shape = r12, onClick = onClick), contentAlignment = Alignment.Center) {
        Lucide(icon, 20.dp, W.white)
    }
}
