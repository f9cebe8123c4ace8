package com.rentaro.render.captions.looks.dom

import android.graphics.Paint

/**
 * One laid-out, positioned slice of caption text.
 */
class TextRun(
    /** The exact string shaped. */
    val text: String,
    val face: LookFonts.Face,
    val size: Float,
    val ls: Float,
    val x: Float,
    val width: Float,
    val kerning: Boolean,
) {
    /** Set paint to this run's typography. */
    fun paint(p: Paint) {
        // Size, letter spacing and font features are always overwritten, so one Paint can be
        // reused across runs.
        face.apply(p)
        p.textSize = size
        // Paint's letter spacing is in ems; ls is divided by the text size.
        p.letterSpacing = if (size > 0f) ls / size else 0f
        // Kerning off disables the 'kern' font feature.
        p.fontFeatureSettings = if (kerning) null else "'kern' 0"
    }
}
