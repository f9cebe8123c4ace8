package com.rentaro.core.model

import kotlinx.serialization.Serializable

/** A styling override. Null fields keep the base value when merged. */
@Serializable
data class EmphasisStyle(
    val mode: String? = null,
    val hex: String? = null,
    val size: Float? = null,
    val fontFamily: String? = null,
    val fontFace: FontFaceSel? = null,
    val casing: String? = null,
    val underline: Boolean? = null,
) {
    /** This style with [over] laid on top; any null field from [over] keeps the base value. */
    fun merge(over: EmphasisStyle?): EmphasisStyle {
        // A null override returns this same instance rather than a copy.
        if (over == null) return this
        // Only null falls through to the base, so an explicit false underline still replaces a
        // base true; the argument's non-null fields always win.
        return EmphasisStyle(
            mode = over.mode ?: mode,
            hex = over.hex ?: hex,
            size = over.size ?: size,
            fontFamily = over.fontFamily ?: fontFamily,
            fontFace = over.fontFace ?: fontFace,
            casing = over.casing ?: casing,
            underline = over.underline ?: underline,
        )
    }
}
