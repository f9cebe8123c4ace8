package com.rentaro.app.ui.editor.style

import com.rentaro.core.model.EmphasisStyle
import com.rentaro.core.model.TextOverrides

/** One selectable look in a variant card. Hex-bearing fields feed the swatch dot. */
data class Variant(
    val id: String,
    val label: String,
    /** Single accent hex. */
    val accent: String? = null,
    /** Single text fill hex. */
    val text: String? = null,
    /** Text overrides applied by this variant. */
    val ov: TextOverrides? = null,
    /** Emphasis style. */
    val emph: EmphasisStyle? = null,
    /** Palette slots. The first "#" slot is used for the swatch. */
    val slots: Map<String, String>? = null,
) {
    /** Swatch dot color: explicit accent/text, else the palette's first hex. */
    val swatch: String? get() = accent ?: text ?: slots?.values?.firstOrNull { it.startsWith("#") }
}
