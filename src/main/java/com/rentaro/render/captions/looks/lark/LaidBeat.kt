package com.rentaro.render.captions.looks.lark

/** A beat laid out: its layout kind, side and pieces. */
data class LaidBeat(
    val kind: String,
    val side: String,
    val pieces: List<Piece>,
    val room: String? = null,
)
