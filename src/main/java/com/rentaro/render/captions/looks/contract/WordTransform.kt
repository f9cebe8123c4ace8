/*
 * Per-word transform with four optional Double fields, each null by default.
 */
package com.rentaro.render.captions.looks.contract

data class WordTransform(
    val dx: Double? = null,
    val dy: Double? = null,
    val s: Double? = null,
    val r: Double? = null
)
