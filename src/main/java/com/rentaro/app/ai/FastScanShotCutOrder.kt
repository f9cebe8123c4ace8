/*
 * Casts both elements to Faces.Cut and compares their after values, so other types throw.
 */
package com.rentaro.app.ai

import com.rentaro.core.ai.Faces

/** Orders cuts by ascending [Faces.Cut.after]. */
class FastScanShotCutOrder<T> : java.util.Comparator<T> {
    override fun compare(a: T, b: T): Int = kotlin.comparisons.compareValues((a as Faces.Cut).after, (b as Faces.Cut).after)
}
