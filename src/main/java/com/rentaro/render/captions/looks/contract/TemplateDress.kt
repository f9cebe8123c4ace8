/*
 * Groups optional settings for a caption template: text, accent and extra colors, boxes, size
 * scales, line and word counts, text overrides, layout mode and color slots. Every field defaults
 * to null, so a value can name only what it sets.
 */
package com.rentaro.render.captions.looks.contract

data class TemplateDress(
    val textColor: String? = null,
    val accentColor: String? = null,
    val extraColors: Map<String, String>? = null,
    val box: CBox? = null,
    val sizeScale: Double? = null,
    val lines: Int? = null,
    val wordsPerCaption: Int? = null,
    val text: CleanTextOverrides? = null,
    val titleBox: CBox? = null,
    val titleSizeScale: Double? = null,
    val layoutMode: String? = null,
    val colorSlots: Map<String, String>? = null,
)
