/*
 * Reads a word's emphasis flag as a function or a property, and blends a color toward white or
 * black, returning it fully opaque.
 */
package com.rentaro.render.captions.engine

import android.graphics.Color
import com.rentaro.core.model.TWord
import kotlin.math.roundToInt

@JvmName("isEmphOf") internal fun isEmph(w: TWord) = w.emphasis
internal val TWord.isEmph: Boolean get() = emphasis

/** Lightens toward white (pct > 0) or darkens toward black (pct < 0); pct is clamped to ±100. */
internal fun shade(color: Int, pct: Float): Int {
    val f = pct.coerceIn(-100f, 100f) / 100f
    fun ch(i: Int): Int {
        // Example: pct 50 lifts channel 100 to 177.5, which rounds up to 178.
        val x = if (f >= 0f) i + (255 - i) * f else i * (1f + f)
        return Fit.jsRound(x.coerceIn(0f, 255f)).roundToInt().coerceIn(0, 255)
    }
    return Color.argb(255, ch(Color.red(color)), ch(Color.green(color)), ch(Color.blue(color)))
}
