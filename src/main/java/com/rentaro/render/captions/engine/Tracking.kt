package com.rentaro.render.captions.engine

import android.os.Build

/** Letter-spacing edge handling by API level. Below API 35 [edgesSpaced] is true: a tracked run's
 * box gets no extra width and its drawing is shifted back by half the spacing. From API 35 the box
 * grows by the full spacing and no shift is applied. */
object Tracking {
    /**
     * Read once. Run.width and Run.edgeDx both depend on it, so on any device one of the two
     * adjustments is zero.
     */
    val edgesSpaced: Boolean = Build.VERSION.SDK_INT < 35
    /** Extra width added to a tracked run's measured width (API >=35 only). */
    fun boxExtra(spacing: Float) = if (edgesSpaced) 0f else spacing
    /** Horizontal draw shift for a tracked run (below API 35 only). */
    fun drawDx(spacing: Float) = if (edgesSpaced) -spacing / 2f else 0f
}
