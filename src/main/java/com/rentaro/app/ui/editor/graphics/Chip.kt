/*
 * Draws a pill-shaped toggle chip whose background, border and text colours depend on the on and
 * small flags. Two private helpers launch an animated scroll of a ScrollState to its start or end
 * inside the caller's coroutine scope.
 */
package com.rentaro.app.ui.editor.graphics

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.rentaro.app.ui.design.T
import com.rentaro.app.ui.design.W
import com.rentaro.app.ui.design.a
import com.rentaro.app.ui.design.pill
import com.rentaro.app.ui.design.press
import com.rentaro.app.ui.design.surface
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Launching in the given scope lets a non-suspending caller, such as a click handler, start the
 * animation.
 */
private fun chipRowToStart(scope: CoroutineScope, state: ScrollState) {
    scope.launch { state.animateScrollTo(0) }
}

/**
 * maxValue is the largest scroll offset, so this reaches the far end.
 */
private fun chipRowToEnd(scope: CoroutineScope, state: ScrollState) {
    scope.launch { state.animateScrollTo(state.maxValue) }
}

// Pill-shaped chip showing a label followed by its count; "small" uses a muted, compact look.
@Composable
internal fun Chip(label: String, count: Int, on: Boolean, small: Boolean, onClick: () -> Unit) {
    // Selection picks the look: on and small gives translucent amber, on and large gives solid
    // amber, and off ignores small and uses faint white.
    val bg = if (on) if (small) W.amber400.a(0.25f) else W.amber400 else W.white(0.05f)
    val border = if (on) if (small) W.amber400.a(0.6f) else W.amber400 else W.white(0.08f)
    val fg = if (on) if (small) W.amber100 else W.black else W.zinc300

    Row(
        modifier = Modifier
            .surface(bg, border, pill)
            .press(pressScale = 1f, shape = pill, onClick = onClick)
            .padding(horizontal = if (small) 9.dp else 11.dp, vertical = if (small) 3.dp else 5.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The trailing space is the only gap between label and count, because Arrangement.Start
        // adds no spacing.
        T(label + " ", if (small) 10.5f else 11f, fg, maxLines = 1)
        // Only an on, large chip gets a count in 70% black; every other state uses zinc400.
        T(
            count.toString(),
            if (small) 10.5f else 11f,
            if (on && !small) W.black.a(0.7f) else W.zinc400,
            maxLines = 1,
        )
    }
}
