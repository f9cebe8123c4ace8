package com.rentaro.render.graphics.layout

/** A horizontal fragment of an inline line. */
sealed class Frag(var x: Float, val w: Float)
