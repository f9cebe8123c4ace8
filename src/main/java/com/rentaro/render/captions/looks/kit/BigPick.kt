package com.rentaro.render.captions.looks.kit

/** Output of pickBigWords — a run of words to render big. */
data class BigPick(
    val ids: List<String>,
    val from: Int,       // first token index in the line (inclusive)
    val to: Int,
    val source: String,  // 'user' | 'keyword' | 'auto'
    val score: Double,
    val figure: Figure? = null,
)
