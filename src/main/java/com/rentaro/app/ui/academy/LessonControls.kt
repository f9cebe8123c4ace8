package com.rentaro.app.ui.academy

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.media3.common.Player
import com.rentaro.app.ui.design.Lucide
import com.rentaro.app.ui.design.T
import com.rentaro.app.ui.design.W
import com.rentaro.app.ui.design.Wt
import com.rentaro.app.ui.design.a
import com.rentaro.app.ui.design.press
import kotlinx.coroutines.delay

/**
 * Creates the lesson controller for [player], applies the saved preferences,
 * listens to the player and mirrors its position, duration and buffer every 250 ms.
 */
@Suppress("ktlint:standard:function-naming")
@Composable
fun rememberLessonCtl(player: Player): LessonCtl {
    val scope = rememberCoroutineScope()
    // A new controller is made only when the player instance changes.
    val ctl = remember(player) { LessonCtl(player, scope) }
    // Runs once per controller, not on every recomposition.
    LaunchedEffect(ctl) { ctl.applyPrefs() }
    DisposableEffect(ctl) {
        val l = object : Player.Listener {
            override fun onIsPlayingChanged(isPlaying: Boolean) {
                // Playing state comes from the callback at once instead of waiting for the 250 ms
                // poll.
                ctl.playing = isPlaying
            }
        }
        player.addListener(l)
        // Removes the listener so the player holds no reference to a disposed controller.
        onDispose { player.removeListener(l) }
    }
    LaunchedEffect(ctl) {
        // Runs until ctl changes or the composable leaves; delay is where cancellation takes
        // effect.
        while (true) {
            // Negative positions are clamped so the clock and the track never go below 0.
            ctl.time = player.currentPosition.coerceAtLeast(0L)
            // A duration that isn't positive, such as an unknown one, is shown as 0, which also
            // keeps the scrubber at its start.
            ctl.dur = player.duration.takeIf { it > 0L } ?: 0L
            ctl.buffered = player.bufferedPosition.coerceAtLeast(0L)
            delay(250)
        }
    }
    return ctl
}

/**
 * Full-size tap layer over the video. While paused a tap plays; while playing
 * a tap hides the chrome if it is showing, otherwise reveals it.
 */
@Suppress("ktlint:standard:function-naming")
@Composable
fun BoxScope.LessonStage(ctl: LessonCtl) {
    Box(
        Modifier
            .matchParentSize()
            .pointerInput(ctl) {
                detectTapGestures {
                    // While playing, a tap toggles the chrome and never pauses; pausing is left to
                    // the bar's button.
                    if (ctl.playing) {
                        if (ctl.active) ctl.hideNow() else ctl.poke()
                    } else {
                        ctl.togglePlay()
                    }
                }
            },
    )
}

/**
 * The bottom control bar: scrubber, play/pause, mute, time, speed pill and
 * full-screen toggle, plus the speed menu with its dismiss scrim.
 */
@Suppress("ktlint:standard:function-naming")
@Composable
fun BoxScope.LessonControlBar(
    ctl: LessonCtl,
    started: Boolean,
    fullscreen: Boolean,
    onFullscreen: () -> Unit,
    onSeek: (Long) -> Unit = {},
) {
    // Once started, the bar shows while paused, while poked or while the speed menu is open.
    val shown = started && (!ctl.playing || ctl.active || ctl.speedOpen)

    // Fades in and out over 300 ms.
    val transportAlpha by animateFloatAsState(
        targetValue = if (shown) 1f else 0f,
        animationSpec = tween(300),
        label = "controls",
    )

    // Stays composed while fading out and drops out of composition only once the fade has reached
    // 0.
    if (transportAlpha <= 0f && !shown) return

    Column(
        modifier = Modifier
            .align(Alignment.BottomStart)
            .fillMaxWidth()
            // Fade the whole bar as the auto-hide fires.
            .graphicsLayer { alpha = transportAlpha }
            // Transport background spanning the full bar width (under the
            // scrub + buttons).
            .background(
                Brush.verticalGradient(
                    0f to Color.Transparent,
                    0.5f to W.black(0.6f),
                    0.9f to W.black(0.95f),
                    1f to W.black(0.95f),
                ),
            )
            // Only the bar ITSELF intercepts presses; when it's faded out
            // (alpha 0) it must not swallow taps meant for the stage under.
            .then(if (shown) Modifier.pointerInput(Unit) { detectTapGestures { } } else Modifier)
            .padding(start = 8.dp, end = 8.dp, top = 80.dp, bottom = 6.dp),
    ) {
        Scrubber(ctl, onSeek)

        // Icon-only transport + the labelled speed pill.
        Row(
            horizontalArrangement = Arrangement.spacedBy(2.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Poking after the toggle keeps the chrome up after a pause or play.
            Ctl(if (ctl.playing) "Pause" else "Play", if (ctl.playing) "Pause" else "Play", shown) { ctl.togglePlay(); ctl.poke() }
            val muteIcon = when {
                // Muted or zero volume shows the crossed icon. Below half volume shows one wave,
                // so 0.3 gives Volume1 and 0.5 gives Volume2.
                ctl.muted || ctl.volume == 0f -> "VolumeX"
                ctl.volume < .5f -> "Volume1"
                else -> "Volume2"
            }
            Ctl(muteIcon, if (ctl.muted) "Unmute" else "Mute", shown) { ctl.toggleMute(); ctl.poke() }
            Row(Modifier.padding(start = 4.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                T(clock(ctl.time), 12f, W.white(0.9f), Wt.medium, maxLines = 1)
                T(" / " + clock(ctl.dur), 12f, W.white(0.45f), Wt.medium, maxLines = 1)
            }
            // Pushes the speed pill and the full-screen button to the end of the row.
            Spacer(Modifier.weight(1f))
            // Labelled speed pill.
            Box(
                Modifier
                    .height(40.dp)
                    .widthIn(min = 40.dp)
                    .clip(RoundedCornerShape(8.dp))
                    .press(enabled = shown, shape = RoundedCornerShape(8.dp)) { ctl.speedOpen = !ctl.speedOpen; ctl.poke() }
                    .padding(horizontal = 8.dp),
                contentAlignment = Alignment.Center,
            ) {
                T(LessonPrefs.label(ctl.rate), 12.5f, W.white(0.9f), Wt.semibold, maxLines = 1)
            }
            // Unlike the other buttons, this one does not poke, so the auto-hide is not restarted.
            Ctl(if (fullscreen) "Minimize" else "Maximize", if (fullscreen) "Exit full screen" else "Full screen", shown, onFullscreen)
        }
    }

    // Speed-menu scrim + menu; tapping the scrim closes the menu.
    if (ctl.speedOpen && shown) {
        // Declared after the bar, so the scrim sits above it and takes every tap outside the menu.
        // The menu follows it and sits above the scrim.
        Box(
            modifier = Modifier
                .matchParentSize()
                .pointerInput(Unit) { detectTapGestures { ctl.speedOpen = false } },
        )
        SpeedMenu(
            ctl,
            modifier = Modifier.align(Alignment.BottomEnd).padding(end = 48.dp, bottom = 54.dp),
        )
    }
}

/** Playback-speed picker; the selected row is tinted amber and marked with a dot. */
@Suppress("ktlint:standard:function-naming")
@Composable
private fun SpeedMenu(ctl: LessonCtl, modifier: Modifier) {
    Column(
        modifier
            .width(128.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(Color(0xF2111116))
            .border(1.dp, W.white(0.1f), RoundedCornerShape(12.dp))
            .padding(4.dp)
            // Tapping inside the menu must not dismiss it (the scrim does).
            .pointerInput(Unit) { detectTapGestures { } },
    ) {
        T(
            "SPEED", 10f, W.zinc500, Wt.semibold,
            tracking = 0.14.em,
            modifier = Modifier.padding(start = 10.dp, end = 10.dp, top = 6.dp, bottom = 4.dp),
        )
        for (s in LessonPrefs.SPEEDS) {
            // Exact float comparison; a rate that matches none of the SPEEDS entries leaves no row
            // selected.
            val selected = ctl.rate == s.toFloat()
            Row(
                Modifier.fillMaxWidth().height(32.dp)
                    .clip(RoundedCornerShape(8.dp))
                    .background(if (selected) W.amber500.a(0.1f) else Color.Transparent)
                    .press(shape = RoundedCornerShape(8.dp)) { ctl.changeRate(s.toFloat()) }
                    .padding(horizontal = 10.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                T(
                    LessonPrefs.label(s.toFloat()),
                    13f,
                    if (selected) W.amber300 else W.zinc200,
                    if (selected) Wt.semibold else Wt.normal,
                    Modifier.weight(1f),
                )
                if (selected) Box(Modifier.size(6.dp).background(W.amber400, CircleShape))
            }
        }
    }
}

/**
 * The seek bar: a 3dp track inside a 20dp touch target. Tapping or dragging
 * seeks to that fraction of the duration.
 */
@Suppress("ktlint:standard:function-naming")
@Composable
private fun Scrubber(ctl: LessonCtl, onSeek: (Long) -> Unit) {
    // The pointerInput blocks are keyed on ctl only and don't restart when onSeek changes; reading
    // through this state makes them call the latest callback.
    val currentSeek = rememberUpdatedState(onSeek)
    // Starts at 1 and never drops below 1, so the division in scrubAt can't hit zero before the
    // first size arrives.
    var widthPx by remember { mutableFloatStateOf(1f) }

    fun scrubAt(x: Float): Long {
        // The fraction is clamped to 0..1, so drags past either end seek to the start or the end.
        // For example, x=100 on a 400px bar with dur 60000 seeks to 15000 ms. While dur is 0 every
        // position seeks to 0.
        val t = ((x / widthPx).coerceIn(0f, 1f) * ctl.dur).toLong()
        ctl.seekTo(t)
        currentSeek.value(t)
        ctl.poke()
        return t
    }

    Box(
        Modifier
            .padding(horizontal = 8.dp)
            .fillMaxWidth()
            .height(20.dp)
            .semantics { contentDescription = "Seek" }
            .onSizeChanged { widthPx = it.width.toFloat().coerceAtLeast(1f) }
            .pointerInput(ctl) {
                // Tap anywhere on the bar → seek to that fraction of the video.
                detectTapGestures { scrubAt(it.x) }
            }
            .pointerInput(ctl) {
                // Drag across the bar to scrub.
                detectHorizontalDragGestures(
                    onDragStart = { scrubAt(it.x) },
                    onHorizontalDrag = { change, _ -> scrubAt(change.position.x) },
                )
            },
        contentAlignment = Alignment.CenterStart,
    ) {
        // Visible 3dp track with the buffered and played spans.
        val frac = (ctl.time.toFloat() / ctl.dur.coerceAtLeast(1L)).coerceIn(0f, 1f)
        val bufFrac = (ctl.buffered.toFloat() / ctl.dur.coerceAtLeast(1L)).coerceIn(0f, 1f)
        Box(Modifier.fillMaxWidth().height(3.dp).clip(CircleShape).background(W.white(0.2f))) {
            // The buffered span is drawn first so the played span covers it where they overlap.
            Box(Modifier.fillMaxWidth(bufFrac).height(3.dp).background(W.white(0.3f)))
            Box(Modifier.fillMaxWidth(frac).height(3.dp).background(W.amber400))
        }
    }
}

/** A 40dp icon button of the transport row. */
@Suppress("ktlint:standard:function-naming")
@Composable
private fun Ctl(icon: String, label: String, enabled: Boolean, onClick: () -> Unit) {
    Box(
        Modifier.size(40.dp).clip(RoundedCornerShape(8.dp))
            .semantics { contentDescription = label }
            .press(enabled = enabled, shape = RoundedCornerShape(8.dp), onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // Play/Pause are rendered filled; other icons are outlined.
        val filled = icon == "Play" || icon == "Pause"
        // The Play triangle is nudged right by 1dp so it reads centred.
        Lucide(icon, 18.dp, W.white(0.9f), if (icon == "Play") Modifier.offset(x = 1.dp) else Modifier, filled = filled)
    }
}

/**
 * Converts to seconds, so 75500 ms is passed as 75.5. An empty result from Academy.clock is shown
 * as "0:00".
 */
private fun clock(ms: Long): String = Academy.clock(ms / 1000.0).ifEmpty { "0:00" }

/**
 * Fills the available space; when [landscape] is set and the slot is taller
 * than wide, the content is laid out with swapped sides and rotated by 90°.
 */
@Suppress("ktlint:standard:function-naming")
@Composable
fun TurnedBox(landscape: Boolean, content: @Composable BoxScope.() -> Unit) {
    Layout(
        content = { Box(Modifier.fillMaxSize(), content = content) },
        measurePolicy = remember(landscape) {
            // The policy is rebuilt only when landscape changes; the size checks run on every
            // measure.
            MeasurePolicy { m, constraints ->
                val w = constraints.maxWidth
                val h = constraints.maxHeight
                // Turns only a portrait slot; a slot that is already wider than tall is used as
                // is, even in landscape mode.
                val turn = landscape && w < h
                val childW = if (turn) h else w
                val childH = if (turn) w else h
                // The child gets exactly the swapped sides, so after the 90° turn it covers the
                // slot with nothing left over.
                val placeable = m.first().measure(Constraints.fixed(childW, childH))
                layout(w, h) {
                    if (turn) {
                        // Rotation pivots on the layer's centre, so offsetting by half the size
                        // difference keeps the centres aligned. For example, w=1080 and h=2340
                        // give a 2340×1080 child placed at (-630, 630), whose centre (540, 1170)
                        // is the slot's centre.
                        placeable.placeWithLayer((w - childW) / 2, (h - childH) / 2) { rotationZ = 90f }
                    } else {
                        placeable.place(0, 0)
                    }
                }
            }
        },
    )
}
