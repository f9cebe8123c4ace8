package com.rentaro.render.captions.looks.wren

/** Vertical offset and scale at/after the landing point. */
data class AfterLandingResult(val dy: Double, val scale: Double)
