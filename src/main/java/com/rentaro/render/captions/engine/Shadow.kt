/*
 * Immutable shadow offset, blur sigma and color.
 */
package com.rentaro.render.captions.engine

class Shadow(val dx: Float, val dy: Float, val sigma: Float, val color: Int)
