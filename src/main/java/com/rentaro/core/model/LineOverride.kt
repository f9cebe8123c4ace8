package com.rentaro.core.model

import kotlinx.serialization.Serializable

/**
 * Per-line overrides of the line style.
 *
 * All fields are nullable and default to null.
 */
@Serializable
data class LineOverride(
    val styleId: String? = null,
    val text: TextOverrides? = null,
    val box: CaptionBox? = null,
    val fontScale: Float? = null,
    val emphFontScale: Float? = null,
    val accentColor: String? = null,
    val textColor: String? = null,
    val emphasis: EmphasisStyle? = null,
    val layoutMode: String? = null,
    val captionLines: String? = null,
    val slots: TemplateSlots? = null,
    val variantId: String? = null,
    val kf: Map<String, List<Keyframe>>? = null,
    val emphBox: CaptionBox? = null,
) {
    /** True when no field is set. */
    val isEmpty: Boolean get() = this == EMPTY

    /**
     * Shared all-null instance; copy() from it builds an override with only the chosen fields.
     */
    companion object {
        /**
         * isEmpty compares against this instance by data-class equality, so an empty kf map or
         * blank string still counts as set.
         */
        val EMPTY = LineOverride()
    }
}
