package com.rentaro.render.captions.looks.contract

/**
 * One stop of a gradient colour — [pos] along the gradient and the stop's colour [hex].
 */
data class GradientStop(val pos: Double, val hex: String)
