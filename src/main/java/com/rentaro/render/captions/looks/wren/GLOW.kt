/*
 * Compile-time constants in three pairs, mid, wide and tight, each with an A partner; wide 0.075
 * exceeds mid 0.03, which exceeds tight 0.008.
 */
package com.rentaro.render.captions.looks.wren

internal object GLOW {
    const val mid = 0.03
    const val midA = 1.0
    const val wide = 0.075
    const val wideA = 0.9
    const val tight = 0.008
    const val tightA = 1.0
}
