package com.rentaro.render.captions

import android.graphics.Canvas
import com.rentaro.render.FrameRenderer

/**
 * Frame renderer that draws in two planes, [drawBehind] and [drawFront], each of
 * which can be keyed on its own.
 */
interface TwoPlaneRenderer : FrameRenderer {
    /**
     * Overriding behindKey or frontKey lets one plane skip a redraw while the other changes;
     * otherwise both follow frameKey.
     */
    fun drawBehind(canvas: Canvas, timeUs: Long)
    fun drawFront(canvas: Canvas, timeUs: Long)
    /** Key for the BEHIND plane only. Defaults to the combined
     *  [FrameRenderer.frameKey]. */
    fun behindKey(timeUs: Long): Long = frameKey(timeUs)
    /** Key for the FRONT plane only. Defaults to the combined key. */
    fun frontKey(timeUs: Long): Long = frameKey(timeUs)
}
