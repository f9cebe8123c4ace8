package com.rentaro.render

import android.graphics.Canvas
import com.rentaro.render.gpu.Plane

/**
 * One layer drawn over the video frame at a presentation time (µs). [frameKey] names the picture
 * at a time so equal keys can skip a redraw: -1 means nothing to draw, and
 * -9223372036854775807 means the picture must always be drawn afresh.
 */
interface FrameRenderer {
    fun draw(canvas: Canvas, timeUs: Long)

    /** By default every time is its own picture. */
    fun frameKey(timeUs: Long): Long = timeUs

    /** The layer's own planes, bottom up; null when the layer is one plain plane drawn by [draw]. */
    fun planesAt(timeUs: Long): List<Plane>? = null

    /** True when a software canvas draws this layer as the GPU would. */
    fun softOk(): Boolean = false

    /** The footage window (normalised rect) this layer asks for at [timeUs]; null when it asks for none.
     *  A negative time asks whether the layer frames footage at all. */
    fun footWindowAt(timeUs: Long): FloatArray? = null
}
