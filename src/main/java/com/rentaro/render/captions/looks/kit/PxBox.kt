package com.rentaro.render.captions.looks.kit

/** A box in frame pixels: left, top, width and height. */
data class PxBox(val x: Double, val y: Double, val w: Double, val h: Double)
