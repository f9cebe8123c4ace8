/*
 * Pairs a source string with an optional tracking value, which is null when omitted.
 */
package com.rentaro.render.captions.looks.kit

/**
 * As a data class, equality, hashCode and copy all use src and tracking.
 */
data class MeasureFace(
    val src: String,
    val tracking: Double? = null,
)
