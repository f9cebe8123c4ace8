/*
 * Groups four face metric values in a data class, compared and copied by value.
 */
package com.rentaro.render.captions.looks.wren

data class FaceTableMetrics(
    val ascent: Double,
    val descent: Double,
    val cap: Double,
    val xh: Double,
)
