package com.rentaro.render.captions.looks.kestrel

/**
 * A card paint: an ordered stop list plus the gradient's axis, as
 * fractions of the card's width and height.
 */
data class Paint(
    val stops: List<Pair<Double, String>>,
    val from: Pair<Double, Double>,
    val to: Pair<Double, Double>,
)
