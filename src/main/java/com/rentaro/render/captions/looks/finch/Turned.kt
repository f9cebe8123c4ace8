/*
 * Immutable value pairing an x, y position with turn and scale amounts.
 */
package com.rentaro.render.captions.looks.finch

internal data class Turned(val x: Double, val y: Double, val turn: Double, val scale: Double)
