package com.rentaro.core.layout

import kotlin.math.roundToInt

/**
 * Responsive math for the editor workspace (no Compose — fully unit-testable).
 *
 * When the canvas is wide (landscape), the controls become a fixed right sidebar.
 */
object EditorLayout {

    /** Controls-sidebar width for a wide canvas: a fraction of [containerW], clamped to a usable band. */
    fun sideW(containerW: Int): Int = (containerW * 0.42f).roundToInt().coerceIn(320, 420)

    /**
     * Slack left in [containerH] after the top bar, the nav bar and the lower
     * section's [scrollerMin] floor, never negative.
     */
    fun landscapeSpare(
        containerH: Int,
        topBarH: Int,
        navH: Int,
        scrollerMin: Int,
    ): Int = (containerH - topBarH - navH - scrollerMin).coerceAtLeast(0)

    /** True when the controls sidebar should be used: a genuinely wide, short-relative-to-width canvas. */
    fun landscape(containerW: Int, containerH: Int): Boolean =
        containerW >= 560 && containerW.toFloat() > containerH * 1.2f
}
