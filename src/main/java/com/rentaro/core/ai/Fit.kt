/*
 * Immutable holder of four doubles, tx, ty, s and th, set once.
 */
package com.rentaro.core.ai

class Fit(val tx: Double, val ty: Double, val s: Double, val th: Double)
