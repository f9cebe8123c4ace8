package com.rentaro.render.captions.looks.contract

/** A font to load: family and source, with optional weight, style and unicode range. */
data class FontNeed(
    val family: String,
    val src: String,
    val weight: Int? = null,
    val style: String? = null,
    val unicodeRange: String? = null,
)
