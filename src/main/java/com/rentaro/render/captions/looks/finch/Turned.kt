package com.rentaro.render.captions.looks.finch

/**
 * A point with its rotation and scale, kept as one value.
 */
private data class Turned(val x: Double, val y: Double, val turn: Double, val scale: Double)
