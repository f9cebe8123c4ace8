/*
 * Describes a text gradient as an ordered list of stops and an angle.
 */
package com.rentaro.render.captions.looks.lark

import com.rentaro.render.captions.looks.contract.GradientStop

data class DressGradient(val stops: List<GradientStop>, val angle: Double)
