package com.rentaro.render.captions.looks.kit

/** A pixel rectangle of a look's own layout: left, top, width and height. */
data class Px(val x: Double, val y: Double, val w: Double, val h: Double)
