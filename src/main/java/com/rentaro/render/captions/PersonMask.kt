package com.rentaro.render.captions

/**
 * The per-frame person cutout a caption template may draw its text behind: [liveAt] tells whether
 * the mask holds a frame for the given time, so the template puts its behind-the-person text on
 * only then.
 */
interface PersonMask {
    fun liveAt(timeUs: Long): Boolean
}
