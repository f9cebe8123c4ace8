/*
 * Holds a font size in pixels together with a scale factor.
 */
package com.rentaro.render.captions.looks.kit

data class SharpSizeResult(val fontPx: Double, val scale: Double)
