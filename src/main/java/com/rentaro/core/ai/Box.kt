/*
 * Immutable holder of three doubles, cx, cy and h, fixed at construction.
 */
package com.rentaro.core.ai

class Box(val cx: Double, val cy: Double, val h: Double)
