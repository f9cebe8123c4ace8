package com.rentaro.render.captions.looks.heron

// One table cell: its cost and the index of the previous cell.
internal class CutCell(val cost: Double, val prev: Int)
