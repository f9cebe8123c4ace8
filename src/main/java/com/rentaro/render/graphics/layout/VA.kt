package com.rentaro.render.graphics.layout

/** A placed item with its vertical-align offset. */
internal class VA(val p: Layout.Placed, val dy: Float)
