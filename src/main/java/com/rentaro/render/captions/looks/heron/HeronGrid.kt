package com.rentaro.render.captions.looks.heron

/** Offsets of one Heron grid. */
data class HeronGrid(
    val topSmallBase: Double, val topBigDrop: Double, val frontPreBase: Double,
    val frontBigDropLessCap: Double, val postGap: Double, val shift16x9: Double,
    val noPreDrop: Double, val noPreOff: Double, val centreY: Double? = null,
    val left: Double? = null, val right: Double? = null,
    val roomyFrontDy: Double? = null, val roomyNoPreDy: Double? = null,
    val roomyTopDy: Double? = null, val roomyTopSmallDy: Double? = null,
)
