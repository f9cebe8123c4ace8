/*
 * Immutable holder of four doubles, x, y, dx and dy, set once.
 */
package com.rentaro.core.ai

class P(val x: Double, val y: Double, val dx: Double, val dy: Double)
