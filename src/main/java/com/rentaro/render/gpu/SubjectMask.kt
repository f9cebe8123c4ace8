package com.rentaro.render.gpu

import android.graphics.Bitmap

/** The per-frame alpha mask of the person that the split composites around. */
interface SubjectMask {
    /** The index of the mask frame to show at [timeUs], or -1 for none. */
    fun indexAt(timeUs: Long): Int

    /**
     * May return null for an index; callers must handle a missing bitmap.
     */
    fun bitmap(index: Int): Bitmap?

    /** The mask's aspect ratio (w/h). */
    val aspect: Float

    /** Changes whenever the content behind the mask changes. */
    val version: Long get() = 0L

    /**
     * Fills [m] (the mask-to-output transform) and [rect] (the clip in output px) for [timeUs] at
     * an output of [outW]x[outH]; returns false when no placement is given.
     */
    fun placeAt(timeUs: Long, outW: Int, outH: Int, m: FloatArray, rect: FloatArray): Boolean = false
}
