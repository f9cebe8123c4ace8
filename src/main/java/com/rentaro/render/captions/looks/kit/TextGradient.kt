/*
 * Holds a text gradient as a list of gradient stops and an angle.
 */
package com.rentaro.render.captions.looks.kit

import com.rentaro.render.captions.looks.contract.GradientStop

data class TextGradient(val stops: List<GradientStop>, val angle: Double)
