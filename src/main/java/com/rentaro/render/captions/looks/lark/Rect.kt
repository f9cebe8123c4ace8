/*
 * Holds four Double bounds, pairing x0 and y0 with x1 and y1.
 */
package com.rentaro.render.captions.looks.lark

data class Rect(val x0: Double, val y0: Double, val x1: Double, val y1: Double)
