/*
 * Every field is optional: d, points and at default to null, nums to empty.
 */
package com.rentaro.core.parts

data class PartShape(
    val d: String? = null,
    val points: String? = null,
    val nums: Map<String, Double> = emptyMap(),
    val at: Long? = null,
)
