/*
 * Serves a layer as bitmaps while overlapping drawing with encoding. Each getBitmap call waits for
 * the worker's job, swaps in the spare bitmap when its time and key match the request, or else
 * draws on the caller's thread. It then queues the predicted next frame into spare. The two
 * bitmaps trade roles, and release stops the worker.
 */
package com.rentaro.render

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.PorterDuff
import androidx.media3.effect.BitmapOverlay
import com.rentaro.render.FrameRenderer
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit

/**
 * A layer as a bitmap overlay drawn on the CPU one frame ahead: while the encoder works on a
 * frame, the next one (a step later) is drawn on a worker into the spare bitmap. A frame whose
 * key equals the shown one keeps the shown bitmap, so it is not uploaded again.
 */
class FastCanvasOverlay(
    private val renderer: FrameRenderer,
    private val width: Int,
    private val height: Int,
) : BitmapOverlay(), OverlayStats {
    override var frames = 0
        private set
    override var redraws = 0
        private set
    override var drawNanos = 0L
        private set
    override var waitNanos = 0L
        private set
    override var firstTimeUs = Long.MIN_VALUE
        private set

    /**
     * One thread, and each call waits for the previous job before submitting another, so the
     * bitmap being returned is never drawn into.
     */
    private val worker = Executors.newSingleThreadExecutor { r -> Thread(r, "rentaro-overlay-ahead") }
    private var shown = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    private var spare = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    private var shownKey = Long.MIN_VALUE
    private var lastUs = Long.MIN_VALUE
    private var ahead: Future<*>? = null
    private var aheadUs = Long.MIN_VALUE
    private var aheadKey = Long.MIN_VALUE

    override fun getBitmap(presentationTimeUs: Long): Bitmap {
        frames++
        if (firstTimeUs == Long.MIN_VALUE) firstTimeUs = presentationTimeUs
        val key = renderer.frameKey(presentationTimeUs)
        val pending = ahead
        ahead = null
        val w0 = System.nanoTime()
        // Waited on before spare is swapped or reused, even when the prediction misses; a failure
        // or timeout is ignored.
        pending?.let { runCatching { it.get(5, TimeUnit.SECONDS) } }
        waitNanos += System.nanoTime() - w0
        // Redraw only when the picture changes or the key is the always-draw value; otherwise the
        // same bitmap is returned.
        if (key != shownKey || key == -9223372036854775807L) {
            // Calls at 1,000,000 then 1,033,333 µs predict 1,066,666; a request for any other time
            // is drawn here instead.
            if (pending != null && aheadUs == presentationTimeUs && aheadKey == key) {
                val b = shown; shown = spare; spare = b
            } else {
                drawInto(shown, presentationTimeUs, key)
            }
            shownKey = key
            redraws++
        }
        // Step is the last gap; none on the first call, or when time repeats or goes back.
        val step = if (lastUs != Long.MIN_VALUE && presentationTimeUs > lastUs) presentationTimeUs - lastUs else 0L
        lastUs = presentationTimeUs
        if (step > 0) {
            val next = presentationTimeUs + step
            val nextKey = renderer.frameKey(next)
            // A matching key needs no drawing ahead, since that frame reuses shown.
            if (nextKey != key) {
                aheadUs = next; aheadKey = nextKey
                val target = spare
                ahead = worker.submit { drawInto(target, next, nextKey) }
            }
        }
        return shown
    }

    private fun drawInto(b: Bitmap, timeUs: Long, key: Long) {
        val t0 = System.nanoTime()
        val c = Canvas(b)
        c.drawColor(0, PorterDuff.Mode.CLEAR)
        if (key != -1L) renderer.draw(c, timeUs)
        // Synchronised because both the worker and the calling thread add to it.
        synchronized(this) { drawNanos += System.nanoTime() - t0 }
    }

    override fun release() {
        super.release()
        worker.shutdownNow()
    }
}
