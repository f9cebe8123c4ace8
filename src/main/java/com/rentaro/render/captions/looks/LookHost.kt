package com.rentaro.render.captions.looks

import com.rentaro.core.model.CaptionStyle
import com.rentaro.core.model.TWord
import com.rentaro.render.captions.looks.contract.CBox

/** Helpers that translate caption model values into look inputs. */
object LookHost {

    /**
     * Compile-time false, so any branch on it is fixed.
     */
    const val CAPTIONS_OWN = false

    /** Mark for a word the user emphasised. */
    const val EMPH_MARK = 2

    /** [EMPH_MARK] for a user-emphasised word without an AI tier, else 0. */
    fun userMark(w: TWord): Int = if (w.emphasis && w.aiTier == null) EMPH_MARK else 0

    /** The word's AI tier when it is 1 or 2, else 0. */
    fun keyMark(w: TWord): Int = w.aiTier?.takeIf { it == 1 || it == 2 } ?: 0

    /** The style's caption box as fractions, or null when it is the default
     *  (50%, 85%, 84% wide). */
    fun boxOf(style: CaptionStyle): CBox? =
        if (style.xPercent == 50f && style.yPercent == 85f && style.widthPercent == 84f) null
        else CBox(style.xPercent / 100.0, style.yPercent / 100.0, style.widthPercent / 100.0)

    /** The emphasis (title) box as fractions, or null when absent or the
     *  default (50%, 24%, 84% wide). */
    fun titleBoxOf(style: CaptionStyle): CBox? =
        style.emphBox?.let { b ->
            if (b.xPercent == 50f && b.yPercent == 24f && b.widthPercent == 84f) null
            else CBox(b.xPercent / 100.0, b.yPercent / 100.0, b.widthPercent / 100.0)
        }
}
