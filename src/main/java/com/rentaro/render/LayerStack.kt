package com.rentaro.render

import android.graphics.Canvas
import com.rentaro.render.gpu.Plane

/**
 * Composites renderer layers in list order: the keys are hashed together, each live layer is
 * drawn, and the planes are stacked.
 */
class LayerStack(private val layers: List<FrameRenderer>) : FrameRenderer {

    // -1 means "nothing to draw"; -9223372036854775807 is passed straight through.
    override fun frameKey(timeUs: Long): Long {
        // Keys are hashed in list order (FNV-1a: xor each key, then multiply), so swapping two
        // layers changes the result.
        var h = 1469598103934665603L
        var live = false
        for (l in layers) {
            val k = l.frameKey(timeUs)
            // This value from any layer stops the loop and is returned as it is.
            if (k == -9223372036854775807L) return k
            live = live || k != -1L
            h = (h xor k) * 1099511628211L
        }
        if (!live) return -1L
        // Step off the two reserved values, so -1 becomes 1.
        return if (h == -1L || h == -9223372036854775807L) h + 2 else h
    }

    override fun draw(canvas: Canvas, timeUs: Long) {
        for (l in layers) if (l.frameKey(timeUs) != -1L) l.draw(canvas, timeUs)
    }

    override fun planesAt(timeUs: Long): List<Plane>? = Plane.stack(layers, timeUs)
    override fun softOk(): Boolean = layers.all { it.softOk() }

    override fun footWindowAt(timeUs: Long): FloatArray? {
        for (l in layers) {
            val w = l.footWindowAt(timeUs)
            if (w != null) return w
        }
        return null
    }
}
