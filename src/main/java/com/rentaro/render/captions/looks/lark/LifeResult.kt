/*
 * Pairs dy with turn as one result, and equality compares both fields.
 */
package com.rentaro.render.captions.looks.lark

data class LifeResult(
    val dy: Double,
    val turn: Double,
)
