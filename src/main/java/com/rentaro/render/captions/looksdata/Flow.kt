/*
 * Holds immutable settings; eight fields are required, three of them float arrays, while nudge,
 * breakBeforeEveryHero and pretty have defaults.
 */
package com.rentaro.render.captions.looksdata

class Flow(
    val wrapAt: Float,
    val gapEm: Float,
    val popScale: Float,
    val steps: FloatArray,
    val heroDrop: Float,
    val popDrop: Float,
    val above: FloatArray,
    val below: FloatArray,
    val nudge: Float = 0f,
    val breakBeforeEveryHero: Boolean = false,
    val pretty: Boolean = true,
)
