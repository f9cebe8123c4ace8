package com.rentaro.render.graphics.paint

import com.rentaro.render.graphics.dom.GEl

// One piece of text with its style, relative offsets, optional absolute position and optional text path.
class TextRun(val text: String, val st: SvgPainter.St, val dx: Float, val dy: Float, val ax: Float?, val ay: Float?, val path: GEl?, val startOffset: Float)
