package com.rentaro.render.captions.looks.wren

/** Font face table: face files, coverage ranges, metrics and advances. */
data class FaceTable(
    val files: List<String>,
    val unicodeRanges: List<String>,
    val metrics: FaceTableMetrics,
    val avg: Double,
    /** Advance per codepoint. */
    val adv: Map<Int, Double>,
)
