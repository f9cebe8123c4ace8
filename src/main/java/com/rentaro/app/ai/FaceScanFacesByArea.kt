/*
 * Sorts pairs largest first by the product of entries 2 and 3 of their DoubleArray.
 */
package com.rentaro.app.ai

class FaceScanFacesByArea<T> : java.util.Comparator<T> {
    override fun compare(a: T, b: T): Int = kotlin.comparisons.compareValues((b as kotlin.Pair<*, DoubleArray>).second[2]*b.second[3], (a as kotlin.Pair<*, DoubleArray>).second[2]*a.second[3])
}
