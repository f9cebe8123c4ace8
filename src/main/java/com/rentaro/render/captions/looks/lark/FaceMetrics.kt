package com.rentaro.render.captions.looks.lark

/**
 * Font metrics for one face file; [adv] maps glyph strings to their advances.
 */
data class FaceMetrics(
    val file: String,
    val asc: Double, val desc: Double, val cap: Double, val xh: Double, val avg: Double,
    val adv: Map<String, Double>,
)
