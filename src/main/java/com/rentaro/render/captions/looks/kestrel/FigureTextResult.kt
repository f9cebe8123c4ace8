package com.rentaro.render.captions.looks.kestrel

/** Text of a figure and an optional anchor scale to carry with it. */
internal class FigureTextResult(val text: String, val scale: AnchorScale? = null)
