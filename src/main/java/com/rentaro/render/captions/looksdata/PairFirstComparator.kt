package com.rentaro.render.captions.looksdata

import kotlin.comparisons.compareValues
import kotlin.Pair

// Orders pairs by their first value.
class PairFirstComparator<T> : Comparator<Pair<Double, T>> {
    /**
     * Uses Double.compareTo, so NaN sorts last and -0.0 first.
     */
    override fun compare(a: Pair<Double, T>, b: Pair<Double, T>) =
        compareValues(a.first, b.first)
}
