package com.rentaro.render.graphics.layout

/** A grid item resolved to its column, row and span. */
internal class Cell(val box: Box, val col: Int, val row: Int, val span: Int)
