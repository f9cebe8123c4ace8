package com.rentaro.app.ui.editor.graphics

/** Orders moments by start time. */
internal class MomentOrder : Comparator<GraphicsApi.Moment> {
    /**
     * Ties compare as zero, so a stable sort keeps equal-start moments in input order.
     */
    override fun compare(left: GraphicsApi.Moment, right: GraphicsApi.Moment) =
        compareValues(left.startMs, right.startMs)
}
