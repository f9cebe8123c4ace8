package com.rentaro.render.captions.engine

import android.graphics.Paint
import android.graphics.Typeface

/**
 * A CSS family name paired with its resolved [Typeface], which already carries the weight/italic.
 * [apply] sets it on a [Paint] and switches the paint to exact advances.
 */
class Font(val css: String, val typeface: Typeface) {
    /**
     * Mutates the paint in place, so any paint shared with other text also changes.
     */
    fun apply(p: Paint) {
        p.typeface = typeface
        Advance.exact(p)
    }
}
