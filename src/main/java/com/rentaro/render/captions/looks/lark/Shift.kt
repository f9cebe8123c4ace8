/*
 * Holds a pair of double offsets, dx and dy, as one immutable value with value equality.
 */
package com.rentaro.render.captions.looks.lark

data class Shift(val dx: Double, val dy: Double)
