/*
 * Carries three Int values, with value equality, copy and destructuring from the data class.
 */
package com.rentaro.render.captions.looks.heron

data class CutSetsResult(val from: Int, val to: Int, val big: Int)
