package com.rentaro.render.captions.looks.kestrel

// An explicit line box: where a line sits and how it aligns.
data class LineBox(val px: Double, val base: Double, val x: Double, val w: Double, val align: String)
