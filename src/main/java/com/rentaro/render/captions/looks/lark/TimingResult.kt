/*
 * Holds a start value `at` and a length `len`, both doubles.
 */
package com.rentaro.render.captions.looks.lark

data class TimingResult(val at: Double, val len: Double)
