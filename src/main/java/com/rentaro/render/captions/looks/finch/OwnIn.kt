/*
 * Pairs a start value `at` with a duration `dur`, compared by value.
 */
package com.rentaro.render.captions.looks.finch

internal data class OwnIn(val at: Double, val dur: Double)
