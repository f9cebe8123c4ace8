package com.rentaro.render.captions

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.util.Log
import com.rentaro.render.FrameRenderer
import kotlin.math.abs
import kotlin.math.sqrt

/**
 * Collects the rects of painted words so taps can be matched to the ink.
 *
 * Painters call [record] while drawing; it only records while [on] is set and a
 * sink is installed on the current thread. [probe] draws a layer onto a Canvas
 * backed by a 1×1 ALPHA_8 scratch bitmap with recording switched on, and returns
 * every rect recorded, mapped through the canvas matrix.
 */
object WordProbe {
    /**
     * pts holds the mapped corners (l,t), (r,t), (r,b), (l,b), so p0 is pts[0..1], p1 pts[2..3]
     * and p3 pts[6..7].
     */
    class Hit(val id: String, val pts: FloatArray, val emPx: Float) {
        val left: Float get() = minOf(minOf(pts[0], pts[2]), minOf(pts[4], pts[6]))
        val right: Float get() = maxOf(maxOf(pts[0], pts[2]), maxOf(pts[4], pts[6]))
        val top: Float get() = minOf(minOf(pts[1], pts[3]), minOf(pts[5], pts[7]))
        val bottom: Float get() = maxOf(maxOf(pts[1], pts[3]), maxOf(pts[5], pts[7]))
        val cx: Float get() = (pts[0] + pts[2] + pts[4] + pts[6]) / 4f
        val cy: Float get() = (pts[1] + pts[3] + pts[5] + pts[7]) / 4f

        /** Is (x,y) inside the recorded quad, expanded by [pad] px? Tests in the
         *  quad's own basis (u=p1−p0, v=p3−p0) so rotated quads work; a degenerate
         *  quad falls back to its bounding box. */
        fun contains(x: Float, y: Float, pad: Float = 0f): Boolean {
            val ux = pts[2] - pts[0]; val uy = pts[3] - pts[1]
            val vx = pts[6] - pts[0]; val vy = pts[7] - pts[1]
            val lu = sqrt(ux * ux + uy * uy); val lv = sqrt(vx * vx + vy * vy)
            // An edge under half a pixel gives no usable direction, hence the bounding box.
            if (lu < 0.5f || lv < 0.5f) return (x >= left - pad && x <= right + pad && y >= top - pad && y <= bottom + pad)
            val dx = x - pts[0]; val dy = y - pts[1]
            // u and v are distances from p0 along each edge, so pad widens both ends of both
            // edges.
            val u = (ux * dx + uy * dy) / lu; val v = (vx * dx + vy * dy) / lv
            return u >= -pad && u <= lu + pad && v >= -pad && v <= lv + pad
        }
    }

    /**
     * Read on every record call; the per-thread sink keeps draws on other threads from recording
     * while a probe runs.
     */
    @JvmField @Volatile var on = false
    /** True only while a probe is actually walking on this thread. */
    fun listening(): Boolean = on && sink.get() != null
    private class Sink { val hits = ArrayList<Hit>() }
    private val sink = ThreadLocal<Sink>()

    /** Scale of [c]'s current matrix: square root of the absolute determinant. */
    fun scaleOf(c: Canvas): Float {
        val mm = matrices.get()!!; c.getMatrix(mm)
        val tv = vals.get()!!; mm.getValues(tv)
        // E.g. a 2× scale gives sqrt(4) = 2; a pure rotation gives 1.
        return sqrt(abs(tv[Matrix.MSCALE_X] * tv[Matrix.MSCALE_Y] - tv[Matrix.MSKEW_X] * tv[Matrix.MSKEW_Y]))
    }

    /** Hot path — called at the draw call-sites; one boolean when not probing. */
    fun record(c: Canvas, id: String, l: Float, t: Float, r: Float, b: Float, emPx: Float) {
        if (!on) return
        val s = sink.get() ?: return
        if (r - l < 0.5f || b - t < 0.5f) return
        val mm = matrices.get()!!; c.getMatrix(mm)
        val pts = floatArrayOf(l, t, r, t, r, b, l, b); mm.mapPoints(pts)
        s.hits += Hit(id, pts, emPx)
    }

    private var scratch: Bitmap? = null
    private val matrices = ThreadLocal.withInitial { Matrix() }
    private val vals = ThreadLocal.withInitial { FloatArray(9) }

    /** Draws [layer] at [timeUs] with recording on and returns every recorded
     *  ink rect, in drawing order. A layer that fails to draw is logged and
     *  yields whatever was recorded before the failure. */
    @Synchronized
    fun probe(layer: FrameRenderer, timeUs: Long): List<Hit> {
        // Only the draw calls matter, not pixels, so one reused 1×1 bitmap suffices; the lock
        // keeps two probes from using it at once.
        val bmp = scratch ?: Bitmap.createBitmap(1, 1, Bitmap.Config.ALPHA_8).also { scratch = it }
        val canvas = Canvas(bmp)
        val s = Sink(); sink.set(s); on = true
        try {
            // A frame key of -1 skips drawing and yields an empty list.
            if (layer.frameKey(timeUs) != -1L) layer.draw(canvas, timeUs)
        } catch (e: Exception) {
            Log.w("RentaroTouch", "probe failed", e)
        } finally { on = false; sink.set(null) }
        return s.hits
    }

    /** Union per word id → ONE rect per word. A word recorded several times
     *  unions into its first rect, so each id keeps its first-seen position in
     *  the list. */
    fun byWord(hits: List<Hit>): List<Hit> {
        val order = LinkedHashMap<String, Hit>()
        for (h in hits) {
            val prev = order[h.id]
            if (prev == null) order[h.id] = h
            else {
                val l = minOf(prev.left, h.left); val t = minOf(prev.top, h.top)
                val r = maxOf(prev.right, h.right); val b = maxOf(prev.bottom, h.bottom)
                // The union is axis-aligned, so a rotated word becomes its bounding box; the first
                // positive emPx is kept.
                order[h.id] = Hit(h.id, floatArrayOf(l, t, r, t, r, b, l, b), if (prev.emPx > 0f) prev.emPx else h.emPx)
            }
        }
        return order.values.toList()
    }
}
