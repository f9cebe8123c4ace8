/*
 * Cost and reason of a phrase cut after one word.
 */
package com.rentaro.render.captions.looks.kit

internal class SplitCut(val cost: Double, val why: String)
