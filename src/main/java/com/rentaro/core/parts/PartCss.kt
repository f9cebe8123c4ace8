/*
 * Holds six required string values, one for each named style property, with no defaults.
 */
package com.rentaro.core.parts

data class PartCss(
    val translate: String, val scale: String, val rotate: String,
    val opacity: String, val filter: String, val clipPath: String,
)
