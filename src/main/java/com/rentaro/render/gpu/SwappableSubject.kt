package com.rentaro.render.gpu

import android.graphics.Bitmap

/**
 * A [SubjectMask] that forwards to a target which can be swapped at any time; with no target it
 * reports no mask.
 */
class SwappableSubject : SubjectMask {
    /** The current target; volatile so a swap is seen by the rendering thread. */
    @Volatile var current: SubjectMask? = null

    /**
     * With no target: index -1, no bitmap, aspect 1 and version 0.
     */
    override fun indexAt(timeUs: Long): Int = current?.indexAt(timeUs) ?: -1
    override fun bitmap(index: Int): Bitmap? = current?.bitmap(index)
    /**
     * Identity hashes can repeat, so two different targets may still give the same version.
     */
    override val aspect: Float get() = current?.aspect ?: 1f

    // identityHashCode so the version also changes when the target itself changes.
    override val version: Long
        get() = current?.let { System.identityHashCode(it) * 31L + it.version } ?: 0L
}
