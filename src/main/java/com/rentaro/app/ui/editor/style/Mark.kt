/*
 * Two small editor controls: a chip whose fill, border and text switch to amber tints when on, and
 * a labelled number cell. In the cell, a horizontal drag on the label is turned into a dp distance
 * and added to the latest value before it goes to onChange, while NumberInput gets the same value
 * and onChange for typed edits.
 */
package com.rentaro.app.ui.editor.style

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.rentaro.app.ui.design.T
import com.rentaro.app.ui.design.W
import com.rentaro.app.ui.design.Wt
import com.rentaro.app.ui.design.a
import com.rentaro.app.ui.design.press
import com.rentaro.app.ui.design.r6
import com.rentaro.app.ui.design.surface

/**
 * The chip keeps no state of its own; the caller holds on and changes it from onClick.
 */
@Composable
internal fun Mark(label: String, on: Boolean, onClick: () -> Unit) {
    Box(
        modifier = Modifier.clip(r6)
            .background(if (on) a(W.amber500, 0.2f) else Color.Transparent)
            .border(1.dp, if (on) a(W.amber400, 0.4f) else W.white(0.07f), r6)
            .press(onClick = onClick, shape = r6)
            .padding(horizontal = 8.dp, vertical = 4.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        T(label, 10.5f, if (on) W.amber300 else W.zinc400, Wt.Semibold)
    }
}

/** Drag-to-scrub number cell. */
@Composable
internal fun ScrubNum(label: String, value: Float, modifier: Modifier, onChange: (Float) -> Unit) {
    // The drag lambda is started once by pointerInput(Unit) and never restarted, so without these
    // holders it would keep the first value and callback and add each drag to a stale number.
    val v by rememberUpdatedState(value)
    val cb by rememberUpdatedState(onChange)
    Row(
        modifier = modifier.surface(W.white(0.06f), W.white(0.08f), r6),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // With value 10 and a 3 dp drag to the right, cb receives 13; only the label takes drags.
        T(label, 10.5f, W.zinc400, Wt.Semibold,
            modifier = Modifier.pointerInputScrub { dx -> cb(v + dx) }
                .padding(start = 6.dp, top = 4.dp, end = 4.dp, bottom = 4.dp))
        NumberInput(value, -9999f, 9999f,
            Modifier.weight(1f).padding(top = 4.dp, end = 6.dp, bottom = 4.dp), 0, TextAlign.Start, onChange)
    }
}

/** Reports horizontal drag distance, converted from pixels to dp. */
private fun Modifier.pointerInputScrub(onDx: (Float) -> Unit): Modifier = this.pointerInput(Unit) {
    // Consuming each change stops other gesture handlers from also acting on it; at density 2, a 6
    // px move reports 3.
    detectHorizontalDragGestures { change, dragAmount ->
        change.consume(); onDx(dragAmount / density)
    }
}
