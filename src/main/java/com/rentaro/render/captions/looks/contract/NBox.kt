package com.rentaro.render.captions.looks.contract

/** A box in frame-normalised units (0..1): left, top, width and height. */
data class NBox(val x: Double, val y: Double, val w: Double, val h: Double)
