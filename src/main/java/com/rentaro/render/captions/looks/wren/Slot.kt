/*
 * Holds one named layout slot as plain numbers, with optional alignment, anchoring and size limits
 * that stay null when unset.
 */
package com.rentaro.render.captions.looks.wren

data class Slot(
    val name: String,
    val cx: Double,
    val top: Double,
    val col: Double,
    val colBig: Double,
    val bottom: Double,
    val ceiling: Double,
    val align: String? = null,
    val flush: String? = null,
    val anchor: String? = null,
    val rise: Double? = null,
    val bigWordMax: Double? = null,
    val bigCol: Double? = null,
    val free: Boolean? = null,
)
