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
) : BitmapOverlay() {
    private val worker = Executors.newSingleThreadExecutor { r -> Thread(r, "rentaro-overlay-ahead") }
    private var shown = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    private var spare = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    private var shownKey = Long.MIN_VALUE
    private var lastUs = Long.MIN_VALUE
    private var ahead: Future<*>? = null
    private var aheadUs = Long.MIN_VALUE
    private var aheadKey = Long.MIN_VALUE

    override fun getBitmap(presentationTimeUs: Long): Bitmap {
        val key = renderer.frameKey(presentationTimeUs)
        val pending = ahead
        ahead = null
        pending?.let { runCatching { it.get(5, TimeUnit.SECONDS) } }
        if (key != shownKey || key == -9223372036854775807L) {
            if (pending != null && aheadUs == presentationTimeUs && aheadKey == key) {
                val b = shown; shown = spare; spare = b
            } else {
                drawInto(shown, presentationTimeUs, key)
            }
            shownKey = key
        }
        val step = if (lastUs != Long.MIN_VALUE && presentationTimeUs > lastUs) presentationTimeUs - lastUs else 0L
        lastUs = presentationTimeUs
        if (step > 0) {
            val next = presentationTimeUs + step
            val nextKey = renderer.frameKey(next)
            if (nextKey != key) {
                aheadUs = next; aheadKey = nextKey
                val target = spare
                ahead = worker.submit { drawInto(target, next, nextKey) }
            }
        }
        return shown
    }

    private fun drawInto(b: Bitmap, timeUs: Long, key: Long) {
        val c = Canvas(b)
        c.drawColor(0, PorterDuff.Mode.CLEAR)
        if (key != -1L) renderer.draw(c, timeUs)
    }

    override fun release() {
        super.release()
        worker.shutdownNow()
    }
}
