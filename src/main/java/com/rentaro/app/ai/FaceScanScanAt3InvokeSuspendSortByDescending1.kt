package com.rentaro.app.ai

/** Orders face/track matches by descending IoU score. */
class FaceScanScanAt3InvokeSuspendSortByDescending1<T> : java.util.Comparator<T> {
    /**
     * Passing b before a gives descending order; non-Pair2 elements throw.
     */
    override fun compare(a: T, b: T): Int = kotlin.comparisons.compareValues((b as FaceScanScanAt3Pair2).s, (a as FaceScanScanAt3Pair2).s)
}
