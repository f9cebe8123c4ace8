/*
 * Immutable value pair of two doubles, ofWidth and seconds, compared by value.
 */
package com.rentaro.render.captions.looks.kit

data class BlurAwayFit(val ofWidth: Double, val seconds: Double)
