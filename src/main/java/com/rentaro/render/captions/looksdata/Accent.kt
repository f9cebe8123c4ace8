/*
 * Holds a repeat period in milliseconds, a scale and x and y offset ranges.
 */
package com.rentaro.render.captions.looksdata

class Accent(val everyMs: Long, val scale: Float, val dxMin: Float, val dxMax: Float,
             val dyMin: Float, val dyMax: Float)
