package com.rentaro.render.graphics.layout

import kotlin.comparisons.compareValues

/**
 * Orders boxes ascending by s.order, so equal orders compare as 0.
 */
internal class GridOrderComparator : Comparator<Box> {
    override fun compare(a: Box, b: Box): Int = compareValues(a.s.order, b.s.order)
}
