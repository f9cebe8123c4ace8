package com.rentaro.core.edit

import kotlin.math.abs

/**
 * Snap logic for dragging picture/emoji overlays: centre, safe-area and peer lines, as pure math.
 */
object GraphicSnap {
    const val SAFE_PCT = 5f     // the safe-area margin line
    const val SNAP_PCT = 1.4f   // snap/guide distance, as % of the stage

    /** The snapped value and the guide line it snapped to, if any. */
    data class Snap(val v: Float, val line: Float?)

    /** [v] and [half] in % of the stage. [others] are peer overlays' centres/edges. */
    fun axis(v: Float, half: Float, others: List<Float>): Snap {
        var out = v; var line: Float? = null
        fun consider(target: Float, guide: Float) {
            val d = abs(v - target)
            if (d < SNAP_PCT && (line == null || d < abs(v - out))) { out = target; line = guide }
        }
        consider(50f, 50f)
        consider(SAFE_PCT + half, SAFE_PCT)
        consider(100f - SAFE_PCT - half, 100f - SAFE_PCT)
        others.forEach { consider(it, it) }
        return Snap(if (line != null) out else v, line)
    }
}
