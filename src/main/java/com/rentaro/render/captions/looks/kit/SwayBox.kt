package com.rentaro.render.captions.looks.kit

/** The pixel box a speaker-follow sway keeps its ink in, or the ink's own box. */
data class SwayBox(val x: Double, val y: Double, val w: Double, val h: Double)
