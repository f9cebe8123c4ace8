package com.rentaro.render.graphics.layout

/** An atomic fragment: a whole Box placed as one piece. */
class AtomFrag(x: Float, w: Float, val box: Box) : Frag(x, w)
