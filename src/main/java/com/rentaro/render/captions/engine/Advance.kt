package com.rentaro.render.captions.engine

import android.graphics.Paint
import android.os.Build

/**
 * Caption advance width.
 *
 * Outside the rentaro renderer (detected by its build fingerprint) the width is the sum of
 * the per-glyph [Paint.getTextWidths] values rather than [Paint.measureText].
 */
object Advance {
    private val notRentaro =
        !Build.FINGERPRINT.orEmpty().startsWith("rentaro/")

    /** Switches the paint to linear, unhinted text outside the rentaro renderer. */
    fun exact(p: Paint): Paint = p.also {
        if (notRentaro) {
            it.isLinearText = true
            it.hinting = Paint.HINTING_OFF
        }
    }

    /** Per-glyph advance sum, or [Paint.measureText] on the rentaro renderer and for empty text. */
    fun of(p: Paint, text: String): Float {
        if (!notRentaro || text.isEmpty()) return p.measureText(text)
        // Grows to twice the text length when too small and keeps the new buffer for this thread.
        // For example, 100 chars with a 64-slot buffer gets 200 slots.
        val buf = widths.get().let { if (it.size < text.length) FloatArray(text.length shl 1).also(widths::set) else it }
        // Only the first `glyphs` entries are summed, so stale widths left from an earlier, longer
        // string are ignored.
        val glyphs = p.getTextWidths(text, 0, text.length, buf)
        // Accumulates in Double and converts to Float once at the end.
        var sum = 0.0
        for (i in 0 until glyphs) sum += buf[i]
        return sum.toFloat()
    }

    // per-thread scratch buffer for glyph widths, grown on demand
    private val widths = ThreadLocal.withInitial { FloatArray(64) }
}
