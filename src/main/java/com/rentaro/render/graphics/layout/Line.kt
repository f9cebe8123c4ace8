package com.rentaro.render.graphics.layout

/** One laid-out line of an inline formatting context: its rect in the block, its baseline and its fragments. */
class Line(val x: Float, val y: Float, val w: Float, val h: Float, val baseline: Float, val frags: List<Frag>)
