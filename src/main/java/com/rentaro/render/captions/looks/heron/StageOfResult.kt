package com.rentaro.render.captions.looks.heron

/** The stage's horizontal band: its left edge and its width. */
data class StageOfResult(val x0: Double, val w: Double)
