/*
 * Holds four Double values defaulting to zero, plus an optional circle.
 */
package com.rentaro.core.model

/**
 * Circle stays null unless set.
 */
data class Reveal(
    val t: Double = 0.0,
    val r: Double = 0.0,
    val b: Double = 0.0,
    val l: Double = 0.0,
    val circle: Double? = null,
)
