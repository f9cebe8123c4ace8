/*
 * Immutable holder of four doubles, z, x, y and r, set once.
 */
package com.rentaro.core.ai

class Pose(val z: Double, val x: Double, val y: Double, val r: Double)
