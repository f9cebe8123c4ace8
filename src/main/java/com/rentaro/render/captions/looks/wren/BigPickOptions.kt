package com.rentaro.render.captions.looks.wren

/**
 * Options for the "notably bigger" pick. `never` suppresses categories; `countsPlain` and
 * `dense` are optional switches. A null field means unset.
 */
data class BigPickOptions(
    val never: Set<String>? = null,
    val countsPlain: Boolean? = null,
    val dense: Boolean? = null,
)
