package com.rentaro.render.captions.looks.lark

/** A bend: centre (cx, cy) and radius r. */
data class Bend(val cx: Double, val cy: Double, val r: Double)
