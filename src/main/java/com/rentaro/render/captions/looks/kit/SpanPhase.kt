package com.rentaro.render.captions.looks.kit

/**
 * Per-span phase from which primitives derive their reveal, draw and erase.
 */
data class SpanPhase(
    val visible: Boolean,
    val enter: Double,
    val exit: Double,
    val age: Double,
    val left: Double,
)
