/*
 * Pairs the string ch with the Double w, and equality compares both fields.
 */
package com.rentaro.render.captions.looks.lark

data class LetterAdvance(
    val ch: String,
    val w: Double,
)
