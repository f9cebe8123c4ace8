package com.rentaro.render.captions.looks.kestrel

/** Pure white. */
const val WHITE = "#ffffff"

// -- the gradient figures the plumes name --------------------------

/** Straight down. */
fun vertical(vararg stops: Pair<Double, String>): Paint =
    Paint(stops.toList(), 0.0 to 0.0, 0.0 to 1.0)

/** Straight across, left to right. */
fun across(vararg stops: Pair<Double, String>): Paint =
    Paint(stops.toList(), 0.0 to 0.0, 1.0 to 0.0)

/** Rising towards the top right. */
fun rising(vararg stops: Pair<Double, String>): Paint =
    Paint(stops.toList(), 0.2 to 1.0, 0.8 to 0.0)

/** A plain one-colour paint. */
fun flat(c: String): Paint = Paint(listOf(0.0 to c), 0.0 to 0.0, 0.0 to 1.0)
