package com.rentaro.render.captions.looks.finch

/** A word staged at its plan size, before the row is laid out. */
internal data class Sized(val bw: PulseWord, val text: String, val px: Double, val width: Double, val gap: Double)
