package com.rentaro.render.captions.looks.lark

// ── Paint ──
// The colors a caption's pieces are drawn with.

data class Paint(
    val text: String,
    val accent: String,
    val mid: String,
    val crown: String,
)
