/*
 * Edits a list of gradient stops shown as a horizontal gradient bar. Tapping the bar inserts a
 * stop, and the diamond handles under it can be tapped to select, double-tapped to delete or
 * dragged to move. A colour field and a remove button act on the selected stop. Only the selected
 * index and the bar width are held locally; each edit goes out through onChange as a new list, and
 * the view changes only when the caller passes that list back in.
 */
package com.rentaro.app.ui.editor.style

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import com.rentaro.app.ui.design.R8
import com.rentaro.app.ui.design.T
import com.rentaro.app.ui.design.W
import com.rentaro.app.ui.design.Wt
import com.rentaro.app.ui.design.press
import com.rentaro.app.ui.design.surface
import com.rentaro.core.model.GradientStop
import com.rentaro.core.model.toHex
import com.rentaro.render.captions.style.StyleMath
import com.rentaro.app.ui.design.R6

// Gradient bar with draggable stop handles, plus the colour field and remove button
// for the selected stop.
@Composable
internal fun GradientStopEditor(stops: List<GradientStop>, onChange: (List<GradientStop>) -> Unit) {
    // Indexes the position-sorted list rather than stops, and survives recomposition, so after a
    // removal it can point past the end until it is clamped below.
    val selected = remember { mutableIntStateOf(0) }
    // Starts at 1 rather than 0 so that the position divisions before the first onSizeChanged
    // never divide by zero.
    val width = remember { mutableIntStateOf(1) }
    val sorted = stops.sortedBy { it.pos }
    val stopsBrush = sorted.map { it.pos to hexColor(it.hex) }
    // With three stops and selected at 5 the index clamps to 2; with no stops getOrNull yields
    // null and nothing is drawn.
    val current = sorted.getOrNull(selected.intValue.coerceIn(0, (sorted.size - 1).coerceAtLeast(0))) ?: return

    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Box(Modifier.fillMaxWidth().padding(bottom = 16.dp)) {
            Box(
                Modifier.fillMaxWidth().height(32.dp).clip(R8).border(1.dp, W.white(0.10f), R8)
                    .background(Brush.horizontalGradient(*stopsBrush.toTypedArray()))
                    .onSizeChanged { width.intValue = it.width }
                    .pointerInput(stops) {
                        // A tap at x 150 on a 300 px bar gives pos 0.5, and the new stop takes the
                        // colour StyleMath reports there, so the bar looks the same until it is
                        // edited. Selection moves to the first stop found at that position.
                        detectTapGestures(onTap = { offset ->
                            val pos = (offset.x / width.intValue).coerceIn(0f, 1f)
                            val hex = StyleMath.gradientColorAt(sorted, pos).toHex()
                            val next = (sorted + GradientStop(pos, hex)).sortedBy { it.pos }
                            selected.intValue = next.indexOfFirst { it.pos == pos }
                            onChange(next)
                        })
                    },
            )
            // Handle i belongs to the stop at index i of the sorted list.
            sorted.forEachIndexed { i, s ->
                val latestSorted = rememberUpdatedState(sorted)
                val latestOnChange = rememberUpdatedState(onChange)
                val x = with(LocalDensity.current) {
                    (s.pos * width.intValue).toDp()
                }
                // The -7 dp offset centres the 14 dp handle on its stop, and the 25 dp offset puts
                // it over the bar's lower edge and into the bottom padding.
                Box(Modifier.offset(x - 7.dp, 25.dp).size(14.dp).rotate(45f).clip(R3).background(hexColor(s.hex))
                    .border(2.dp, if (i == selected.intValue) W.amber400 else W.white(0.70f), R3)
                    .pointerInput(stops, i) {
                        // Keyed on stops so the captured sorted list is renewed; a double-tap
                        // deletes only while more than two stops remain, then selects the first
                        // stop.
                        detectTapGestures(
                            onTap = { selected.intValue = i },
                            onDoubleTap = {
                                if (sorted.size > 2) onChange(sorted.filterIndexed { index, _ -> index != i }).also {
                                    selected.intValue = 0
                                }
                            },
                        )
                    }
                    .pointerInput(i) {
                        detectDragGestures(onDragStart = {
                            selected.intValue = i
                        }) { change, drag ->
                            change.consume()
                            // The drag delta is in pixels since the last event, so it is divided
                            // by the width: a 30 px move on a 300 px bar takes 0.4 to 0.5.
                            val pos =
                                (latestSorted.value[i].pos + drag.x / width.intValue).coerceIn(
                                    0f,
                                    1f,
                                )
                            latestOnChange.value(latestSorted.value.mapIndexed { index, stop -> if (index == i) stop.copy(pos = pos) else stop })
                        }
                    })
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(modifier = Modifier.weight(1f)) {
                // A new hex replaces the colour of the selected stop in sorted order.
                ColorField("Stop", current.hex, compact = true) { h ->
                    onChange(sorted.mapIndexed { index, stop ->
                        if (index == selected.intValue) stop.copy(hex = h) else stop
                    })
                }
            }
            // Shown only above two stops, the same minimum the double-tap keeps.
            if (sorted.size > 2) {
                Box(
                    Modifier.height(32.dp).surface(Color.Transparent, W.white(0.08f), R8)
                        .press {
                            onChange(sorted.filterIndexed { index, _ -> index != selected.intValue })
                            selected.intValue = 0
                        }
                        .padding(horizontal = 10.dp), contentAlignment = Alignment.Center,
                ) {
                    T("Remove", 11f, W.zinc400, Wt.medium)
                }
            }
        }
    }
}

/**
 * Segmented selector with one equal-width cell for each label and value pair; the cell whose value
 * matches is highlighted, and pressing a cell reports its value.
 */
@Composable
private fun Seg(options: List<Pair<String, String>>, value: String, onChange: (String) -> Unit) {
    Row(Modifier.fillMaxWidth().surface(W.zinc950, W.white(0.10f), R8).padding(2.dp)) {
        options.forEach { (label, v) ->
            val active = value == v
            Box(Modifier.weight(1f).height(30.dp)
                .background(if (active) W.zinc700 else Color.Transparent, R6)
                .press { onChange(v) },
                contentAlignment = Alignment.Center) {
                T(
                    label,
                    11f,
                    if (active) W.zinc100 else W.zinc400,
                    Wt.medium
                )
            }
        }
    }
}

/**
 * Holds fill and stroke strings and a flag for whether a shadow is drawn.
 */
private data class SwatchPreset(val fill: String, val stroke: String, val shadow: Boolean)
