package com.rentaro.render.captions.looks.lark

/** A blur that lingers from `from` to `to` at the given strength. */
data class BlurLinger(val from: Double, val to: Double, val strength: Double)
