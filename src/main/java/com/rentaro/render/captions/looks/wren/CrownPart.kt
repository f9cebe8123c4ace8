/*
 * Pairs an index and angle with line boxes and a mutable size.
 */
package com.rentaro.render.captions.looks.wren

internal class CrownPart(val i: Int, val angle: Double, var lines: List<LineBox>,
    var width: Double, var height: Double)
