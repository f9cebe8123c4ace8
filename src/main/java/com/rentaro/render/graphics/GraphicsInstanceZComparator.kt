/*
 * When sorting with this comparator, a negative z comes before a missing z, which ranks the same
 * as z 0.
 */
package com.rentaro.render.graphics

import com.rentaro.core.model.GraphicsInstance
import kotlin.comparisons.compareValues

/** 按 z 升序比较，z 缺省按 0。 */
class GraphicsInstanceZComparator : Comparator<GraphicsInstance> {
    override fun compare(a: GraphicsInstance, b: GraphicsInstance): Int = compareValues(a.z ?: 0, b.z ?: 0)
}
