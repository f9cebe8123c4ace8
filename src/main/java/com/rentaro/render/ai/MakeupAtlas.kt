package com.rentaro.render.ai

import android.graphics.Matrix
import android.graphics.PorterDuff
import android.graphics.RectF
import android.graphics.RenderNode
import android.graphics.SurfaceTexture
import android.opengl.GLES11Ext
import android.opengl.GLES20
import android.os.Handler
import android.os.HandlerThread
import android.view.Surface
import com.rentaro.core.ai.MakeupDraw
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit

/**
 * One frame of makeup drawn off the GL thread into a surface the makeup stage samples as an
 * external texture. The faces' box is drawn five times side by side, one cell a layer group:
 * 0 multiplied parts, 1 eye colour, 2 coloured lipsticks, 3 screened sheen, 4 the contour and
 * highlight tones (shade in red, light in green, highlight in blue). [ask] starts a frame for a
 * key, [latch] takes it onto the texture once it has arrived, [shown] is the key on the texture.
 */
internal class MakeupAtlas {
    /** The faces' box in the frame, px. */
    class Rect(val x: Float, val y: Float, val w: Float, val h: Float)

    /** Where the faces' box is and where its five cells sit in the buffer. */
    class Layout(val rect: Rect, val cells: Array<RectF>)

    /** The external texture, -1 until the first [ask]. */
    var texture = -1
        private set
    /** The surface texture's transform. */
    val m = FloatArray(16).also { android.opengl.Matrix.setIdentityM(it, 0) }
    var bufferW = 1f
        private set
    var bufferH = 1f
        private set
    var layout: Layout? = null
        private set
    var shown: Any? = null
        private set

    private var pendingKey: Any? = null
    private var pendingLayout: Layout? = null
    private var work: Future<*>? = null
    private var st: SurfaceTexture? = null
    private var surface: Surface? = null
    private val arrived = Semaphore(0)

    /** Neither drawing nor holding a frame that has not been latched. */
    val idle: Boolean get() = pendingKey == null && (work?.isDone ?: true)

    fun pending(key: Any): Boolean = pendingKey == key

    /** Draws [paints] for [key] into the surface on the makeup worker (call on the GL thread). */
    fun ask(key: Any, paints: List<MakeupDraw.Paint>, w: Int, h: Int) {
        val r = MakeupDraw.rect(paints.map { it.face }, w, h) ?: return
        val cw = r.w.coerceAtLeast(1); val ch = r.h.coerceAtLeast(1)
        ensure(cw * 5, ch)
        val rect = Rect(r.x.toFloat(), r.y.toFloat(), cw.toFloat(), ch.toFloat())
        val cells = Array(5) { i -> RectF((i * cw).toFloat(), 0f, ((i + 1) * cw).toFloat(), ch.toFloat()) }
        val lay = Layout(rect, cells)
        pendingKey = key
        pendingLayout = lay
        val s = surface ?: return
        work = WORKER.submit {
            val recs = Array(7) { MakeupRec() }
            MakeupDraw.draw(MakeupDraw.Layers(recs[0], recs[1], recs[2], recs[3], recs[4], recs[5], recs[6]), paints, w, h)
            val c = s.lockHardwareCanvas()
            try {
                c.drawColor(0, PorterDuff.Mode.CLEAR)
                fun cell(i: Int, rec: MakeupRec, tint: Int?) {
                    val base = Matrix().apply { setTranslate(cells[i].left - rect.x, cells[i].top - rect.y) }
                    rec.replay(c, base, cells[i], tint, c.isHardwareAccelerated) { RenderNode("makeup") }
                }
                cell(0, recs[0], null)       // mul
                cell(1, recs[3], null)       // nrm: eye colour
                cell(2, recs[1], null)       // col
                cell(3, recs[2], null)       // scr
                cell(4, recs[4], 0xFF0000)   // shade
                cell(4, recs[5], 0x00FF00)   // light
                cell(4, recs[6], 0x0000FF)   // highlight
            } finally {
                s.unlockCanvasAndPost(c)
            }
        }
    }

    /** Takes the frame asked for [key] onto the texture once it has arrived (waiting briefly for it). */
    fun latch(key: Any) {
        if (pendingKey != key) return
        runCatching { work?.get(LATCH_WAIT_MS, TimeUnit.MILLISECONDS) }
        if (!arrived.tryAcquire(LATCH_WAIT_MS, TimeUnit.MILLISECONDS)) return
        st?.updateTexImage()
        st?.getTransformMatrix(m)
        shown = key
        layout = pendingLayout
        pendingKey = null
    }

    /** Waits for the frame in flight and drops it. */
    fun drain() {
        runCatching { work?.get(LATCH_WAIT_MS, TimeUnit.MILLISECONDS) }
        if (arrived.tryAcquire(LATCH_WAIT_MS, TimeUnit.MILLISECONDS)) st?.updateTexImage()
        pendingKey = null
        pendingLayout = null
    }

    fun release() {
        drain()
        surface?.release(); st?.release()
        surface = null; st = null
        if (texture != -1) GLES20.glDeleteTextures(1, intArrayOf(texture), 0)
        texture = -1
        shown = null; layout = null
    }

    private fun ensure(bw: Int, bh: Int) {
        if (texture == -1) {
            val ids = IntArray(1)
            GLES20.glGenTextures(1, ids, 0)
            texture = ids[0]
            GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, texture)
            GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR)
            GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR)
            val t = SurfaceTexture(texture)
            t.setOnFrameAvailableListener({ arrived.release() }, Handler(CALLBACKS.looper))
            st = t
            surface = Surface(t)
        }
        if (bw.toFloat() != bufferW || bh.toFloat() != bufferH) {
            st?.setDefaultBufferSize(bw, bh)
            bufferW = bw.toFloat(); bufferH = bh.toFloat()
        }
    }

    private companion object {
        const val LATCH_WAIT_MS = 250L
        val WORKER = Executors.newSingleThreadExecutor { r -> Thread(r, "rentaro-makeup") }
        val CALLBACKS by lazy { HandlerThread("rentaro-makeup-frames").apply { start() } }
    }
}
