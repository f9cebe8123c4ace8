package com.rentaro.render.captions.style

import com.rentaro.core.model.GradientStop

/** Orders gradient stops by their position. */
class GradientStopComparator : Comparator<GradientStop> {
    /**
     * Stops at equal positions compare equal, so a stable sort keeps their input order.
     */
    override fun compare(a: GradientStop, b: GradientStop) = a.pos.compareTo(b.pos)
}
