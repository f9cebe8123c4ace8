/*
 * Per-word style fields, all nullable with null defaults, so any subset of them can be given.
 */
package com.rentaro.render.captions.looks.contract

data class WordStyleOverride(
    val emph: Boolean? = null,
    val color: String? = null,
    val spotlight: Boolean? = null,
    val size: Double? = null,
    val t: WordTransform? = null,
    val text: CleanTextOverrides? = null,
    val hide: Boolean? = null,
)
