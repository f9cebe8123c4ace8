package com.rentaro.render.captions.looks.finch

/** A glyph's offset inside the motion containers — the line transform plus any punctuation lift. */
internal data class Shift(val dx: Double, val dy: Double)
