/*
 * Sorts values by start time, reading each as a GraphicsApi.Moment.
 */
package com.rentaro.app.ui.editor.graphics

internal class MomentStartComparator<T> : Comparator<T> {
        /**
         * Earlier startMs sorts first; equal starts compare as zero.
         */
        override fun compare(a: T?, b: T?): Int = compareValues(
            (a as GraphicsApi.Moment).startMs, (b as GraphicsApi.Moment).startMs,
        )
    }
