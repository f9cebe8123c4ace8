/*
 * Pairs a family and key with an integer weight and a fractional tracking value.
 */
package com.rentaro.render.captions.looks.wren

data class WrenFace(val family: String, val key: String, val weight: Int, val tracking: Double)
