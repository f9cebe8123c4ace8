/*
 * Optional write settings; every field defaults to null when omitted.
 */
package com.rentaro.render.captions.looks.kit

data class WriteOpts(
    val scaleWords: String? = null,
    val maxDecimals: Int? = null,
    val devanagari: Boolean? = null,
)
