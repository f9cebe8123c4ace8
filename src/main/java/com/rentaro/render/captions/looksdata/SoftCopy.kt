package com.rentaro.render.captions.looksdata

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect

import com.rentaro.render.captions.engine.Ink
import com.rentaro.render.captions.engine.Run

/**
 * A word rasterised as a soft alpha stamp: the shadow-layer blur is baked into the
 * bitmap, so drawing it needs no per-frame blur.
 */
class SoftCopy private constructor(val bitmap: Bitmap, val left: Float, val top: Float) {
    /** Stamp at ([ox],[oy]) + offsets in [color] by multiplying the baked alpha. */
    fun draw(canvas: Canvas, ox: Float, oy: Float, dx: Float, dy: Float, color: Int, paint: Paint) {
        // The bitmap is alpha-only, so the paint colour supplies the ink.
        paint.color = color
        canvas.drawBitmap(bitmap, ox + left + dx, oy + top + dy, paint)
    }

    companion object {
        fun of(run: Run, sigmaOut: Float): SoftCopy {
            val b = Rect()
            run.paint.getTextBounds(run.text, 0, run.text.length, b)
            // The padding covers the blur tail at 3 sigma plus 2 px. Example: sigma 2 gives 8 px
            // on each side.
            val pad = kotlin.math.ceil((3f * sigmaOut + 2f).toDouble()).toFloat().toInt()
            // Empty or blank text has empty bounds, so the size is clamped to 1 px because a
            // zero-size bitmap cannot be created.
            val bmp = Bitmap.createBitmap(
                maxOf(b.width() + pad * 2, 1), maxOf(b.height() + pad * 2, 1), Bitmap.Config.ARGB_8888)
            val c = Canvas(bmp)
            val p = Paint(run.paint).apply { color = Color.BLACK; style = Paint.Style.FILL }
            // Below this sigma the blur is too small to matter, so the text is drawn sharp.
            if (sigmaOut >= 0.35f) {
                // The text is drawn far off the bitmap so only its blurred shadow lands on it.
                p.setShadowLayer(Ink.radiusForSigma(sigmaOut), 10000f, 0f, Color.BLACK)
                // The shadow offset of +10000 puts the blurred shadow back at the padded origin.
                c.drawText(run.text, (pad - b.left) - 10000f, (pad - b.top).toFloat(), p)
            } else c.drawText(run.text, (pad - b.left).toFloat(), (pad - b.top).toFloat(), p)
            val alpha = bmp.extractAlpha() // alpha-only coverage mask
            bmp.recycle()
            // The offsets place the stamp where the text would be drawn at the run's origin.
            return SoftCopy(alpha, (b.left - pad).toFloat(), (b.top - pad).toFloat())
        }
    }
}
