/*
 * Carries a shift as two doubles, dx and dy, in an immutable value.
 */
package com.rentaro.render.captions.looks.kit

data class FollowShift(val dx: Double, val dy: Double)
