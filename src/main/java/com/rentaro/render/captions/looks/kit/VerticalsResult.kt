/*
 * Holds four Double values, asc, desc, cap and xh, together as one result.
 */
package com.rentaro.render.captions.looks.kit

data class VerticalsResult(
    val asc: Double,
    val desc: Double,
    val cap: Double,
    val xh: Double,
)
