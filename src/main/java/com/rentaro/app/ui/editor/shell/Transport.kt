/*
 * Builds the editor's playback strip: a draggable divider under the preview, a scrub bar with
 * elapsed and total time labels, and a horizontally scrolling row of transport and editing
 * controls. Taps and gestures become calls on EditorController (seek, scrubbing, togglePlay,
 * split, undo, redo), and its state (positionMs, playing, laneMode, realigning, canUndo) decides
 * what each control shows. A scrub drag sets scrubbing(true) when it starts and scrubbing(false)
 * when it ends or is cancelled, with seeks in between. PressIcon and PlayButton shrink while
 * pressed and fire a haptic before running their click callback.
 */
package com.rentaro.app.ui.editor.shell

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp

import com.rentaro.app.ui.design.Lucide
import com.rentaro.app.ui.design.T
import com.rentaro.app.ui.design.W
import com.rentaro.app.ui.design.Wt
import com.rentaro.app.ui.design.a
import com.rentaro.app.ui.design.hairline
import com.rentaro.app.ui.design.haptic
import com.rentaro.app.ui.design.pill
import com.rentaro.app.ui.design.press
import com.rentaro.app.ui.design.r6
import com.rentaro.app.ui.design.r8
import com.rentaro.app.ui.design.surface
import com.rentaro.app.ui.editor.EditorController
import com.rentaro.app.ui.editor.LaneMode
import com.rentaro.app.ui.editor.SmallSheet
import com.rentaro.app.ui.editor.graphics.Spinner
import com.rentaro.app.ui.editor.parity5.LaneSwitch
import com.rentaro.core.edit.EditorShell

/**
 * Delegates to EditorShell.mmss, and ScrubRow uses it for both its time labels.
 */
fun mmss(ms: Long): String = EditorShell.mmss(ms)

/**
 * Delegates to EditorShell.mssdRound; no formatting happens here.
 */
fun mssd(ms: Long): String = EditorShell.mssdRound(ms)

/**
 * Reports raw drag deltas and double-taps to the caller, which owns the divider position. `sized`
 * changes only how the grip looks.
 */
@Composable
fun PreviewDivider(
    sized: Boolean,
    showGrip: Boolean,
    onDrag: (dy: Float) -> Unit,
    onReset: () -> Unit,
) {
    Box(
        modifier = Modifier.fillMaxWidth().height(18.dp)
            .background(W.band)
            .hairline(true, color = W.white(0.04f))
            .pointerInput(Unit) {
                // Consuming the change keeps other handlers from acting on the same drag. `drag.y`
                // is the pixel delta for this event only, so the caller must add the deltas up
                // itself.
                detectDragGestures { change, drag -> change.consume(); onDrag(drag.y) }
            }
            .pointerInput(Unit) { detectTapGestures(onDoubleTap = { onReset() }) },
        contentAlignment = Alignment.Center,
    ) {
        // With `sized`, the grip is 48 dp wide and amber. Otherwise it is 40 dp wide and a dim
        // white.
        if (showGrip) {
            Box(
                Modifier
                    .size(if (sized) 48.dp else 40.dp, 4.dp)
                    .clip(pill)
                    .background(if (sized) W.amber400.a(0.7f) else W.white(0.2f)),
            )
        }
    }
}

@Composable
fun ScrubRow(ctl: EditorController) {
    // Clamping to at least 1 ms keeps the position/dur and x/width*dur maths from dividing by zero
    // when the output is empty.
    val dur = (ctl.outDurationMs).coerceAtLeast(1L)
    Row(
        Modifier
            .fillMaxWidth()
            .height(32.dp)
            .background(W.band)
            .padding(horizontal = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Recomposes only when the whole second changes.
        val sec by remember { derivedStateOf { ctl.positionMs / 1000 } }
        // The elapsed label is rounded down to the whole second. For example, positionMs 65,432
        // gives sec 65, so mmss receives 65,000.
        T(
            mmss(sec * 1000), 10f, W.zinc500,
            modifier = Modifier.width(36.dp), mono = true, maxLines = 1,
        )
        // Both gesture detectors are keyed on `dur`, so they restart with the new value when the
        // duration changes. A tap maps x to (x / width) * dur: on a 300 px bar with dur 200,000, a
        // tap at x = 150 seeks to 100,000 ms.
        BoxWithConstraints(
            modifier = Modifier
                .weight(1f)
                .height(28.dp)
                .pointerInput(dur) {
                    detectTapGestures(onTap = { off -> ctl.seek(((off.x / size.width) * dur).toLong()) })
                }
                .pointerInput(dur) {
                    // A drag can leave the bar, so change.position.x can go below 0 or past the
                    // width. Seek then receives values below 0 or above dur, as they are.
                    detectDragGestures(
                        onDragStart = { off -> ctl.scrubbing(true); ctl.seek(((off.x / size.width) * dur).toLong()) },
                        onDragEnd = { ctl.scrubbing(false) },
                        onDragCancel = { ctl.scrubbing(false) },
                        onDrag = { change, _ -> change.consume(); ctl.seek(((change.position.x / size.width) * dur).toLong()) },
                    )
                },
            contentAlignment = Alignment.CenterStart,
        ) {
            // Read at draw/layout time so playback position changes don't recompose this content.
            fun frac() = (ctl.positionMs.toFloat() / dur).coerceIn(0f, 1f)
            // Inside this draw block, frac() is read at draw time, so position changes redraw the
            // bar without recomposing it. The gradient ends at the played width, so its full
            // colour range always covers the played part. For example, progress 0.25 on a 300 px
            // bar gives a 75 px fill. The thumb is offset by maxWidth * frac() minus 7 dp, half of
            // its 14 dp size, which puts its centre on the playhead.
            Canvas(Modifier.fillMaxWidth().height(3.dp).graphicsLayer()) {
                // frac() clamps to 0..1, so a position past the end still draws a full bar. For
                // example, 250,000 ms with dur 200,000 gives 1.
                val progress = frac()
                // track
                drawRoundRect(
                    color = W.zinc800.a(0.8f),
                    cornerRadius = CornerRadius(size.height / 2f),
                )
                // played portion
                drawRoundRect(
                    brush = Brush.horizontalGradient(
                        listOf(W.scrubFrom, W.scrubTo),
                        startX = 0f, endX = size.width * progress,
                    ),
                    size = Size(size.width * progress, size.height),
                    cornerRadius = CornerRadius(size.height / 2f),
                )
            }
            // thumb, centred on the playhead
            Box(
                modifier = Modifier
                    .offset { IntOffset((maxWidth.toPx() * frac() - 7.dp.toPx()).toInt(), 0) }
                    .size(14.dp)
                    .shadow(4.dp, CircleShape, ambientColor = W.amber400.a(0.4f), spotColor = W.amber400.a(0.4f))
                    .clip(CircleShape)
                    .background(W.white),
            )
        }
        // The total label shows the clamped duration, so an empty output is formatted from 1 ms.
        T(
            mmss(dur), 10f, W.zinc500,
            modifier = Modifier.width(36.dp), mono = true, maxLines = 1,
        )
    }
}

/**
 * `unverified` drives the colour of the timing icon and its badge.
 */
@Composable
fun ControlsRow(ctl: EditorController, unverified: Int = 0) {
    // Skip buttons show only when the screen is at least 400 dp wide. Narrower screens get play
    // and the editing controls only.
    val wide = LocalConfiguration.current.screenWidthDp >= 400
    Row(
        Modifier
            .fillMaxWidth()
            .height(48.dp)
            .background(W.band)
            .hairline(true, color = W.white(0.04f))
            .horizontalScroll(rememberScrollState())
            .padding(horizontal = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        if (wide) {
            // Seeks 5,000 ms back with no clamping here. From 3,000 ms this passes -2,000 to seek.
            PressIcon("SkipBack") { ctl.seek(ctl.positionMs - 5000) }
        }
        PlayButton(playing = ctl.playing, onClick = { ctl.togglePlay() })
        if (wide) {
            PressIcon("SkipForward") { ctl.seek(ctl.positionMs + 5000) }
        }
        // Lines|Words segmented toggle
        Row(
            Modifier
                .padding(start = 4.dp)
                .surface(bg = W.white(0.04f), border = W.white(0.06f), shape = r8)
                .padding(2.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            // Switching goes through LaneSwitch.switchTo instead of writing ctl.laneMode directly.
            // The highlighted segment follows ctl.laneMode.
            for ((mode, label) in listOf(LaneMode.LINES to "Lines", LaneMode.WORDS to "Words")) {
                val active = ctl.laneMode == mode
                Box(
                    modifier = Modifier
                        .defaultMinSize(minHeight = 36.dp)
                        .clip(r6)
                        .background(if (active) W.amber500.a(0.2f) else Color.Transparent)
                        .press(shape = r6, onClick = { LaneSwitch.switchTo(ctl, mode) })
                        .padding(horizontal = 8.dp, vertical = 4.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    T(label, 11f, if (active) W.amber300 else W.zinc400, Wt.semibold)
                }
            }
        }
        // Adding a word at the playhead is offered only in WORDS mode.
        if (ctl.laneMode == LaneMode.WORDS) {
            PressIcon("Plus", color = W.zinc400) { ctl.addWordAtPlayhead() }
        }
        // Split is disabled when there are no lines, but it keeps the same tint.
        PressIcon("Split", color = W.zinc400, enabled = ctl.lines.isNotEmpty()) { ctl.splitAtPlayhead() }
        // Timing trigger: a spinner while realigning, otherwise the clock icon with a badge
        // counting unverified items.
        Box(modifier = Modifier, contentAlignment = Alignment.TopStart) {
            // The timing trigger counts as idle when `realigning` is empty. While busy, a spinner
            // replaces the clock icon, and both versions open the TIMING sheet.
            val idle = ctl.realigning.isEmpty()
            if (!idle) {
                Box(
                    Modifier.size(40.dp).press(pressScale = 0.9f, onClick = { ctl.smallSheet = SmallSheet.TIMING }),
                    contentAlignment = Alignment.Center,
                ) {
                    // The spinner turns amber when unverified items exist, even though the badge
                    // is hidden while busy.
                    Spinner(size = 18.dp, color = if (unverified > 0) W.amber300 else W.zinc400)
                }
            } else {
                PressIcon("Clock3", color = if (unverified > 0) W.amber300 else W.zinc400) {
                    ctl.smallSheet = SmallSheet.TIMING
                }
            }
            // The badge shows only when idle, and EditorShell.badgeCount formats the number.
            if (unverified > 0 && idle) {
                Box(
                    Modifier
                        .align(Alignment.TopEnd)
                        .offset(y = 2.dp)
                        .defaultMinSize(minWidth = 16.dp, minHeight = 16.dp)
                        .clip(pill)
                        .background(W.amber400)
                        .padding(horizontal = 3.dp),
                    contentAlignment = Alignment.Center,
                ) { T(EditorShell.badgeCount(unverified), 9.5f, W.black, Wt.bold, leading = 1f) }
            }
        }
        // Leaves a gap of at least 8 dp before undo and redo; with fill = false it is not forced
        // to stretch to its weighted share.
        Box(Modifier.width(8.dp).weight(1f, fill = false))
        // When there is nothing to undo, the icon is both dimmed to zinc800 and disabled. Redo
        // below follows the same rule.
        PressIcon("Undo2", color = if (ctl.canUndo) W.zinc400 else W.zinc800, enabled = ctl.canUndo) { ctl.undo() }
        PressIcon("Redo2", color = if (ctl.canRedo) W.zinc400 else W.zinc800, enabled = ctl.canRedo) { ctl.redo() }
    }
}

/**
 * Draws a 40 dp touch target. While pressed, it jumps to 0.9 scale with no animation and tints to
 * zinc200. indication = null removes the default ripple. A disabled icon ignores clicks, so
 * neither the haptic nor onClick runs.
 */
@Composable
fun PressIcon(icon: String, color: Color = W.zinc500, size: Int = 18, enabled: Boolean = true, onClick: () -> Unit) {
    // The interaction source is remembered per call site, so the pressed state survives
    // recomposition.
    val src = remember { MutableInteractionSource() }
    val pressed by src.collectIsPressedAsState()
    val view = LocalView.current
    Box(
        Modifier
            .size(40.dp)
            .scale(if (pressed) 0.9f else 1f)
            .clickable(interactionSource = src, indication = null, enabled = enabled) { haptic(view); onClick() },
        contentAlignment = Alignment.Center,
    ) { Lucide(icon, size = size.dp, color = if (pressed) W.zinc200 else color) }
}

/**
 * Unlike PressIcon, it has no enabled flag, and its press scale is animated.
 */
@Composable
fun PlayButton(playing: Boolean, onClick: () -> Unit) {
    val src = remember { MutableInteractionSource() }
    val pressed by src.collectIsPressedAsState()
    // A damping ratio of 0.5 is underdamped, so the button overshoots 1.0 when released before
    // settling.
    val scale by animateFloatAsState(if (pressed) 0.88f else 1f, spring(stiffness = 400f, dampingRatio = 0.5f), label = "play")
    val view = LocalView.current
    Box(
        Modifier
            .size(44.dp)
            .scale(scale)
            .shadow(8.dp, CircleShape, ambientColor = W.amber500.a(0.3f), spotColor = W.amber500.a(0.3f))
            .clip(CircleShape)
            .background(W.amber500)
            .clickable(interactionSource = src, indication = null) { haptic(view); onClick() },
        contentAlignment = Alignment.Center,
    ) {
        // The Play glyph is shifted 2 dp to the right, and the Pause glyph is not.
        if (playing) Lucide("Pause", size = 18.dp, color = W.white, filled = true)
        else Lucide("Play", size = 18.dp, color = W.white, filled = true, modifier = Modifier.offset(x = 2.dp))
    }
}
