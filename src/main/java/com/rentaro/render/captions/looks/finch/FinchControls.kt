/*
 * Holds one set of finch caption overrides: colours, size, box, line and word limits, case
 * changes, animation names, glow, tracking and scale. Optional settings are nullable, while the
 * numeric and boolean fields have no default and must always be passed.
 */
package com.rentaro.render.captions.looks.finch

import com.rentaro.render.captions.looks.contract.CBox

data class FinchControls(
    val blur: Double, val textColor: String? = null, val accentColor: String? = null,
    val size: Double, val box: CBox? = null, val lines: Int, val maxWords: Int? = null,
    val fontFamily: String? = null, val upper: Boolean, val lower: Boolean, val capitalize: Boolean,
    val opacity: Double, val rotate: Double, val upcomingDim: Double?,
    val spoken: SpokenControl?, val glow: GlowControl?,
    val wordIn: String? = null, val beatIn: String? = null, val beatOut: String? = null,
    val speed: Double, val tracking: Double, val weight: Int? = null, val italic: Boolean,
    val scaleX: Double, val scaleY: Double, val shadowOff: Boolean
)
