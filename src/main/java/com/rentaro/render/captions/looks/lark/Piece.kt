package com.rentaro.render.captions.looks.lark

import com.rentaro.render.captions.looks.contract.WordStyleOverride

/** One placed word/glyph with its layout, timing and per-word settings. */
data class Piece(
    val id: String,
    val text: String,
    val tier: String,
    val face: Face,
    val px: Double,
    val color: String,
    var x: Double,
    var y: Double,
    val w: Double,
    var rot: Double,
    var bend: Bend? = null,
    val layer: String,
    val at: Double,
    val len: Double,
    val finish: String,
    val arrival: String,
    val side: String,
    val anchor: String,
    val row: String,
    val drop: Double,
    val gap: Double,
    val start: Double,
    val end: Double,
    val style: WordStyleOverride? = null,
    val own: PieceOwn,
    val enter: Entrance? = null,
    var light: Boolean? = null,
)
