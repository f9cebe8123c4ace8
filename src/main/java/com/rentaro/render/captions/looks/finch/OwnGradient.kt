/*
 * Holds a gradient as its list of colour stops plus an angle, compared by value.
 */
package com.rentaro.render.captions.looks.finch

import com.rentaro.render.captions.looks.contract.GradientStop

internal data class OwnGradient(val stops: List<GradientStop>, val angle: Double)
