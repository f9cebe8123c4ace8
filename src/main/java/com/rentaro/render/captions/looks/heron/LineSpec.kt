package com.rentaro.render.captions.looks.heron

// A small-role line spec: word indexes, face, px size, base inset and colour key.
data class LineSpec(
    val idx: List<Int>,
    val face: Face,
    val px: Double,
    val base: Double,
    val color: String,
)
