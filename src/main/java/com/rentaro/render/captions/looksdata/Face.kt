package com.rentaro.render.captions.looksdata

import com.rentaro.render.captions.engine.Family
import com.rentaro.render.captions.engine.Metrics

/**
 * No range checks: weight, px and scaleX are stored as passed, and metrics may be null.
 */
class Face(
    val family: Family,
    val weight: Int,
    val px: Float,
    /** Letter spacing as a fraction of the em. */
    val lsEm: Float = 0f,
    val metrics: Metrics? = null,
    val italic: Boolean = false,
    /** Horizontal scale of the glyphs; 1 = unscaled. */
    val scaleX: Float = 1f,
)
