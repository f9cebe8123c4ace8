package com.rentaro.render.captions.looks.contract

/**
 * Caption colours for a line: the main text colour, the accent colour and
 * optional extra named colours.
 */
data class LookColours(
    val text: String,
    val accent: String,
    val extra: Map<String, String>? = null
)
