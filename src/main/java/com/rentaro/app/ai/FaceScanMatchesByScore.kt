package com.rentaro.app.ai

/** Orders face/track matches by descending IoU score. */
class FaceScanMatchesByScore<T> : java.util.Comparator<T> {
    /**
     * Passing b before a gives descending order; non-FaceScanTrackMatch elements throw.
     */
    override fun compare(a: T, b: T): Int = kotlin.comparisons.compareValues((b as FaceScanTrackMatch).s, (a as FaceScanTrackMatch).s)
}
