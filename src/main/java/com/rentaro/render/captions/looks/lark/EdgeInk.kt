package com.rentaro.render.captions.looks.lark

/// How an edge is inked. [edgeEm] is the edge width in em-fractions.
data class EdgeInk(val fillFromSide: Boolean = true, val edgeEm: Double)
