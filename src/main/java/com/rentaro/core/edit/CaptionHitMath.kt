package com.rentaro.core.edit

import kotlin.math.floor

/**
 * Pure math behind tapping a caption on the preview: the press target is the word's on-screen
 * box, and the stage is the source aspect fitted into 640×480.
 */
object CaptionHitMath {

    /** Export pixels per stage pixel, with the stage fitted into 640×480 at the export aspect. */
    fun stageScale(outW: Int, outH: Int): Float {
        val aspect = outW.toDouble() / outH
        val rule = if (floor(640.0 / aspect + 0.5) > 480) floor(aspect * 480.0 + 0.5) else 640.0
        return (outW / rule).toFloat()
    }

    /** dp → export pixels at the given view scale (guarded against a zero scale). */
    fun touchTarget(dp: Float, density: Float, viewScale: Float): Float =
        dp * density / viewScale.coerceAtLeast(0.001f)

    /**
     * Inclusive hit test; a box shorter than [minTouch] is grown about its centre, and [pad] widens
     * it on the vertical only.
     */
    fun inPressBox(qx: Float, qy: Float, l: Float, t: Float, r: Float, b: Float, pad: Float, minTouch: Float): Boolean {
        var top = t
        var bot = b
        if (bot - top < minTouch) {
            val c = (top + bot) / 2f; val h = minTouch / 2f; top = c - h; bot = c + h
        }
        return qx in l..r && qy in (top - pad)..(bot + pad)
    }

    /** Export → preview pixel scale. */
    fun viewScale(viewW: Float, outW: Int): Float = viewW / outW
}
