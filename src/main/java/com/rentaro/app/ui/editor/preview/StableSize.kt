package com.rentaro.app.ui.editor.preview

import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.layout
import androidx.compose.ui.unit.Constraints
import kotlin.math.abs

/**
 * Measures the child at a held size and reports the incoming size.
 *
 * With bounded constraints the incoming size is their maximum, otherwise their minimum.
 * [held] keeps width and height across measures; it is replaced only when it is unset
 * or the incoming size differs from it by more than [slack] pixels.
 */
internal fun Modifier.stableSize(
    held: IntArray,
    slack: Int = 1,
): Modifier =
    layout { measurable, constraints ->
        val w = if (constraints.hasBoundedWidth) {
            // Bounded constraints: the full available width is taken.
            constraints.maxWidth
        } else {
            // Unbounded width has an infinite maximum, so the minimum is used.
            constraints.minWidth
        }
        val h = if (constraints.hasBoundedHeight) {
            constraints.maxHeight
        } else {
            constraints.minHeight
        }
        // Size changes within the slack keep the held size.
        if (held[0] <= 0 || held[1] <= 0 ||
            abs(w - held[0]) > slack || abs(h - held[1]) > slack
        ) {
            // Written in place, so the caller's array keeps the size across measures. With slack
            // 1, held 1080x1920 stays for 1081x1919 but becomes 1083x1920 for 1083x1920.
            held[0] = w
            held[1] = h
        }
        // The child is measured at exactly the held size.
        val placeable = measurable.measure(
            Constraints.fixed(
                held[0].coerceAtLeast(0),
                held[1].coerceAtLeast(0),
            ),
        )
        // Reports the incoming size, not the held one, so the child can differ from its slot by up
        // to slack pixels.
        layout(w, h) { placeable.place(0, 0) }
    }
