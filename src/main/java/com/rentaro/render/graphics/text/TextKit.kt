/*
 * Measures text for layout by building TextPaint objects from a CStyle and caching paints, string
 * widths and vertical metrics. Each key is the style signature plus the current fonts.version, so
 * after a version change later lookups miss. width and metrics build on paint, and lineHeight uses
 * metrics for Normal.
 */
package com.rentaro.render.graphics.text

import android.graphics.Paint
import android.graphics.Rect
import android.text.TextPaint
import com.rentaro.render.graphics.layout.CStyle
import com.rentaro.render.graphics.layout.LineHeight

/** TextKit — measurement wrapped around Android's TextPaint. */
class TextKit(private val fonts: GraphicsFonts) {

    /** Caches keyed by a structural style signature. */
    private val paints = HashMap<String, TextPaint>()
    /**
     * Keys here also append the measured text itself.
     */
    private val widths = HashMap<String, Float>()
    private val metrics = HashMap<String, Metrics>()

    /**
     * Every font stack entry counts, so stacks differing anywhere get separate cache entries.
     */
    fun key(s: CStyle): String =
        "${s.fontStack.joinToString(",")}|${s.fontWeight}|${s.italic}|${s.fontSize}|${s.letterSpacing}|${s.tabular}|${s.wordSpacing}"

    fun paint(s: CStyle): TextPaint {
        val k = key(s) + "|" + fonts.version.get()   // font version invalidates cached entries
        // Once the cache holds more than 600 entries, the whole paint cache is emptied before the
        // new paint is added.
        return paints.getOrPut(k) {
            // cap growth
            if (paints.size > 600) paints.clear()
            val r = fonts.resolve(s.fontStack, s.fontWeight, s.italic, s.fontSize)
            TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
                typeface = r.typeface
                // A zero or negative size still yields a usable paint at 0.01.
                textSize = s.fontSize.coerceAtLeast(0.01f)
                isFakeBoldText = r.fakeBold
                textSkewX = r.skewX
                // TextPaint letter spacing is in ems, so pixels are divided by font size, and 2px
                // at 16px gives 0.125.
                letterSpacing = if (s.fontSize > 0f) s.letterSpacing / s.fontSize else 0f
                isSubpixelText = true
                isLinearText = true
                if (s.tabular) fontFeatureSettings = "'tnum'"
                if (s.wordSpacing != 0f) wordSpacing = s.wordSpacing
            }
        }
    }

    /** Advance width for a whole string at a style. */
    fun width(text: String, s: CStyle): Float {
        if (text.isEmpty()) return 0f
        val k = key(s) + "|" + fonts.version.get() + "|" + text
        widths[k]?.let { return it }
        val w = paint(s).measureText(text)
        // Once the cache holds more than 20000 entries, the whole width cache is dropped before
        // storing.
        if (widths.size > 20000) widths.clear()
        widths[k] = w
        return w
    }

    class Metrics(val ascent: Float, val descent: Float, val lineGap: Float, val xHeight: Float)

    /** Resolved per-style metrics. Uses the face's own vertical metrics when available,
     *  otherwise the paint's font metrics. */
    fun metrics(s: CStyle): Metrics {
        val k = key(s) + "|" + fonts.version.get()
        metrics[k]?.let { return it }
        val p = paint(s)
        val fm = p.fontMetrics
        val r = fonts.resolve(s.fontStack, s.fontWeight, s.italic, s.fontSize)
        /**
         * Face metrics are fractions of the font size, while Android's fm.ascent is negative above
         * the baseline, hence the negation.
         */
        val ascent = r.ascent?.let { it * s.fontSize } ?: (-fm.ascent)
        val descent = r.descent?.let { it * s.fontSize } ?: fm.descent
        /**
         * When face metrics exist, the line gap is taken as zero.
         */
        val gap = if (r.ascent != null) 0f else fm.leading.coerceAtLeast(0f)
        /**
         * The top of the bounds of "x" is negative above the baseline, and a result that is not
         * positive falls back to half the font size.
         */
        val rect = Rect(); p.getTextBounds("x", 0, 1, rect); val xh = (-rect.top).takeIf { it > 0 }?.toFloat() ?: (s.fontSize * 0.5f)
        return Metrics(ascent, descent, gap, xh).also { if (metrics.size > 2000) metrics.clear(); metrics[k] = it }
    }

    /**
     * Mult scales the font size, so 1.5 at 16px gives 24, while Px is used as given.
     */
    fun lineHeight(s: CStyle): Float = when (val lh = s.lineHeight) {
        is LineHeight.Mult -> lh.k * s.fontSize
        is LineHeight.Px -> lh.px
        LineHeight.Normal -> { val m = metrics(s); m.ascent + m.descent + m.lineGap }
    }
}
