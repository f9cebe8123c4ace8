package com.rentaro.render

import android.graphics.Canvas
import com.rentaro.render.gpu.Plane

/**
 * A renderer whose delegate can change between frames. Each [set] bumps [version], which is
 * mixed into the frame and plane keys so a swap always produces new keys.
 */
class SwappableLayer(initial: FrameRenderer? = null) : FrameRenderer {
    @Volatile private var inner: FrameRenderer? = initial
    @Volatile private var version: Long = 0

    /**
     * Every call bumps version, even one that sets the same renderer or null, so later keys
     * differ.
     */
    fun set(renderer: FrameRenderer?) {
        synchronized(this) {
            inner = renderer
            version++
        }
    }

    override fun frameKey(timeUs: Long): Long {
        val (cur, v) = synchronized(this) { inner to version }
        val r = cur ?: return -1L
        var k = r.frameKey(timeUs)
        // Reserved values pass unchanged; others mix in version, then step +2 off -1 or
        // -9223372036854775807.
        if (k != -1L && k != -9223372036854775807L) {
            k = k * 31 + v * 1000000007
            if (k == -1L || k == -9223372036854775807L) k += 2
        }
        return k
    }

    override fun draw(canvas: Canvas, timeUs: Long) {
        inner?.draw(canvas, timeUs)
    }

    override fun softOk(): Boolean = inner?.softOk() ?: true
    override fun footWindowAt(timeUs: Long): FloatArray? = inner?.footWindowAt(timeUs)

    override fun planesAt(timeUs: Long): List<Plane>? {
        // Read together once so every plane in this list gets the version of its renderer.
        val (cur, v) = synchronized(this) { inner to version }
        val r = cur ?: return null
        val planes = r.planesAt(timeUs) ?: return null
        return planes.map { p ->
            if (p.key == -1L || p.key == -9223372036854775807L) p
            else p.withKey(Plane.mix(p.key, v))
        }
    }
}
