/*
 * Groups four Double values, visible only in this module; compared by reference, not value.
 */
package com.rentaro.render.captions.looks.heron

internal class CardSides(val x0: Double, val wd: Double, val right: Double, val left: Double)
