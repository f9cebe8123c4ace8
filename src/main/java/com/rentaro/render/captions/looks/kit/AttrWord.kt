/*
 * Holds one caption word's id, its millisecond timing and an optional style override.
 */
package com.rentaro.render.captions.looks.kit

import com.rentaro.render.captions.looks.contract.WordStyleOverride

/**
 * Unlike AttrSource, it carries no text.
 */
public data class AttrWord(
    public val id: String,
    /** Word start, ms. */
    public val startMs: Double,
    /** Word end, ms. */
    public val endMs: Double,
    public val styleOverride: WordStyleOverride? = null,
)
