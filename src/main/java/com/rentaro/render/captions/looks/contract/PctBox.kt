package com.rentaro.render.captions.looks.contract

// A box given in percent: position and width.
data class PctBox(val xPercent: Double, val yPercent: Double, val widthPercent: Double)
