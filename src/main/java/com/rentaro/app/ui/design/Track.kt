/*
 * Defines letter-spacing steps in em, so spacing scales with font size, with lowercase aliases
 * returning the same values.
 */
package com.rentaro.app.ui.design

import androidx.compose.ui.unit.em

/**
 * Letter-spacing values.
 */
object Track {
    /**
     * Negative spacing draws letters closer; at a 16sp font this is -0.4sp.
     */
    val Tight = (-0.025).em
    val Wide = 0.025.em
    val Wider = 0.05.em
    val Widest = 0.1.em

    /**
     * JvmName keeps these getters from clashing with the capitalized properties, which would also
     * compile to getTight and similar.
     */
    @get:JvmName("tightLower") val tight get() = Tight
    @get:JvmName("wideLower") val wide get() = Wide
    @get:JvmName("widerLower") val wider get() = Wider
    @get:JvmName("widestLower") val widest get() = Widest
}
