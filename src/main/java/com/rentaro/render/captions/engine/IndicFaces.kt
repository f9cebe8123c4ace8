package com.rentaro.render.captions.engine

import android.graphics.Typeface
import android.os.Build
import java.util.concurrent.ConcurrentHashMap

/** Indic font and metric overrides: Noto Sans Devanagari for Devanagari,
 *  the system sans-serif for the other Indic scripts, with per-script
 *  ascent/cap ratios for those. */
internal object IndicFaces {

    private val DEVANAGARI = 0x0900..0x097F

    private val METRICS = arrayOf(
        (0x0980..0x09FF) to Metrics(0.917f, 0.408f),   // Bengali
        (0x0B80..0x0BFF) to Metrics(0.87f, 0.37f),     // Tamil (system fallback)
    )
    private val DEFAULT = Metrics(0.90f, 0.40f)

    private fun firstIndic(t: String): Int {
        var i = 0
        while (i < t.length) {
            val cp = t.codePointAt(i)
            // Only the first code point in 0x0900..0x0D7F decides the script, even in mixed-script
            // text.
            if (cp in 0x0900..0x0D7F) return cp
            i += Character.charCount(cp)
        }
        return -1
    }

    /** Metrics for the run's script, or null for non-Indic or Devanagari text. */
    fun metricsFor(t: String): Metrics? {
        val cp = firstIndic(t)
        // -1 means no Indic code point was found.
        if (cp < 0 || cp in DEVANAGARI) return null
        return METRICS.firstOrNull { cp in it.first }?.second ?: DEFAULT
    }

    /** A font for the run: Noto Devanagari (honouring weight + italic) for
     *  Devanagari and non-Indic text, the cached system sans-serif for every
     *  other Indic script. */
    fun font(t: String, weight: Int, italic: Boolean = false): Font {
        val cp = firstIndic(t)
        if (cp < 0 || cp in DEVANAGARI) return FontBook.font(Fonts.NOTO_DEVANAGARI, weight, italic)
        // The key leaves out the script, because every non-Devanagari Indic run shares the system
        // sans-serif.
        val key = "$weight|$italic"
        return cache.getOrPut(key) {
            // Weight-aware creation is used from API 28. Below that, weight 600 or more maps to
            // BOLD and anything lighter to NORMAL.
            val tf = if (Build.VERSION.SDK_INT >= 28)
                Typeface.create(Typeface.SANS_SERIF, weight, italic)
            else
                Typeface.create(Typeface.SANS_SERIF,
                    (if (weight >= 600) Typeface.BOLD else Typeface.NORMAL) or
                        (if (italic) Typeface.ITALIC else 0))
            Font("sans-serif", tf!!)
        }
    }
    private val cache = ConcurrentHashMap<String, Font>()
}
