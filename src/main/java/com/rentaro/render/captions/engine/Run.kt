package com.rentaro.render.captions.engine

import android.graphics.Paint

/** A text run: a Paint set up from [font] at scale [s], with its layout width and rounded
 * ascent/descent. Letter spacing [lsEm] and horizontal scale [scaleX] are applied only when set. */
class Run(
    val text: String,
    val font: Font,
    val px: Float,
    val s: Float,
    val lsEm: Float = 0f,
    metrics: Metrics? = null,
    scaleX: Float = 1f
) {
    /**
     * Text size is px * s so glyphs draw at output resolution; width and the paint-metric fallback
     * divide by s to get back to layout units.
     */
    val paint: Paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.SUBPIXEL_TEXT_FLAG).also {
        font.apply(it); it.textSize = px * s; if (lsEm != 0f) it.letterSpacing = lsEm; if (scaleX != 1f) it.textScaleX = scaleX
    }

    /** Layout advance: measured width divided by [s], plus [Tracking.boxExtra] when tracked. */
    val width: Float = Advance.of(paint, text) / s + if (lsEm != 0f) Tracking.boxExtra(lsEm * px) else 0f
    /** Draw shift from [Tracking.drawDx] when tracked. */
    val edgeDx: Float = if (lsEm != 0f) Tracking.drawDx(lsEm * px) else 0f
    /** Half the letter spacing, negated. */
    val lsShift: Float get() = -lsEm * px / 2f

    val ascent: Float; val descent: Float
    init {
        // Given metrics are per unit of px, so they scale by px alone, not by s.
        if (metrics != null) { ascent = Fit.jsRound(metrics.ascent * px); descent = Fit.jsRound(metrics.descent * px) }
        else {
            val fm = paint.fontMetrics
            ascent = Fit.jsRound((-fm.ascent) / s); descent = Fit.jsRound(fm.descent / s)
        }
    }

    /**
     * Floor of half the spare line space goes above the ascent: px 20, lineHeight 1.2, ascent 15,
     * descent 5 gives floor(4/2) + 15 = 17.
     */
    fun above(lineHeight: Float): Float = Math.floor(((lineHeight * px - (ascent + descent)) / 2f).toDouble()).toFloat() + ascent
    fun baselineIn(top: Float, lineHeight: Float): Float = top + above(lineHeight)
    fun baselineCentered(cy: Float, lineHeight: Float): Float = baselineIn(cy - (px * lineHeight) / 2f, lineHeight)
}
