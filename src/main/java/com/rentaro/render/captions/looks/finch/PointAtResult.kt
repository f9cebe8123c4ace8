/*
 * Pairs an x, y position with a deg value as one result.
 */
package com.rentaro.render.captions.looks.finch

data class PointAtResult(val x: Double, val y: Double, val deg: Double)
