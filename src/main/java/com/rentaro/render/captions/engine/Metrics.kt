/*
 * Holds one ascent and one descent value for a font.
 */
package com.rentaro.render.captions.engine

class Metrics(val ascent: Float, val descent: Float)
