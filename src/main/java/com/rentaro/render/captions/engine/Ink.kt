package com.rentaro.render.captions.engine

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint

/** CSS-text-shadow emulation shared by presets and effects (one source of
 *  the sigma→radius formula). */
internal object Ink {
    private val shadowPaint = ThreadLocal.withInitial { Paint(Paint.ANTI_ALIAS_FLAG or Paint.SUBPIXEL_TEXT_FLAG) }

    /** Keep the colour, scale its alpha (a fading word's shadow puff too). */
    fun alphaTint(color: Int, alpha: Float): Int =
        (color and 0x00FFFFFF) or ((Color.alpha(color) * Motion.clamp01(alpha)).toInt().coerceIn(0, 255) shl 24)

    /** Draw [text]'s shadow at ([x], [y]) without the glyphs: the shadow
     *  layer carries colour, radius and offset while the fill is fully
     *  transparent, so exactly one blurred shadow renders. Below a sigma of
     *  0.35 a hard offset copy in [color] is drawn instead. A positive
     *  [strokeOut] thickens the glyphs with a round-joined FILL_AND_STROKE.
     *  [sigmaOut]/[dxOut]/[dyOut] are presentation-space. */
    fun textShadow(
        canvas: Canvas, run: Run, text: String, x: Float, y: Float, color: Int,
        sigmaOut: Float, dxOut: Float, dyOut: Float, strokeOut: Float = 0f,
    ) {
        if (Color.alpha(color) == 0) return
        val p = shadowPaint.get()!!
        // The paint is copied from run.paint so size and typeface match the glyphs.
        p.set(run.paint)
        p.shader = null
        if (strokeOut > 0f) {
            p.style = Paint.Style.FILL_AND_STROKE
            p.strokeWidth = strokeOut
            p.strokeJoin = Paint.Join.ROUND
        }
        // For example, a sigma of 0.3 draws a crisp copy at the offset and no blur.
        if (sigmaOut < 0.35f) {   // too small to blur: a hard offset copy
            p.clearShadowLayer()
            p.color = color
            canvas.drawText(text, x + dxOut, y + dyOut, p)
            return
        }
        val a = Color.alpha(color).coerceAtMost(254)
        // The fill is fully transparent, so only the shadow layer shows.
        p.color = 0x00000000
        p.setShadowLayer(radiusForSigma(sigmaOut), dxOut, dyOut, (color and 0xFFFFFF) or (a shl 24))
        canvas.drawText(text, x, y, p)
        // The thread's paint is left without a shadow layer for its next use.
        p.clearShadowLayer()
    }

    /** Blur → sigma for a caption drop shadow: the blur itself. */
    fun dropShadowSigma(blur: Float) = blur

    /** Shadow-layer radius for a Gaussian [sigma]; a sigma ≤ 0.5 gets a
     *  near-zero radius. */
    fun radiusForSigma(sigma: Float): Float =
        if (sigma <= 0.5f) 0.01f else (sigma - 0.5f) / 0.57735f

    /** Blur → sigma for a text shadow: half the blur. */
    fun textShadowSigma(blur: Float) = blur / 2f
}
