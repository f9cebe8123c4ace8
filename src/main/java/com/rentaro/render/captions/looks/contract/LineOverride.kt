package com.rentaro.render.captions.looks.contract

/**
 * Per-line overrides for a caption line. Every field is optional; a null
 * field leaves the corresponding setting to its default.
 *
 * `fontScale` / `box` set the type size and the wrap box of the line;
 * `emphFontScale` / `emphBox` are the same two settings for the line's
 * emphasis block.
 */
data class LineOverride(
    val textColor: String? = null,
    val accentColor: String? = null,
    val fontScale: Double? = null,
    val box: PctBox? = null,
    val captionLines: String? = null,
    val emphBox: PctBox? = null,
    val emphFontScale: Double? = null,
    val layoutMode: String? = null,
    val colors: Map<String, String>? = null,
    val text: CleanTextOverrides? = null
)
