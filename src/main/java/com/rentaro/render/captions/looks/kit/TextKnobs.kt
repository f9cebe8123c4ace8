package com.rentaro.render.captions.looks.kit

import com.rentaro.render.captions.looks.contract.CBox

/**
 * All the tunable plain data a text look reads.
 */
data class TextKnobs(
    val text: String,
    val accent: String,
    val textGradient: TextGradient? = null,
    val size: Double,
    val fontPx: Double? = null,
    val opacity: Double,
    val rotate: Double,
    val scaleX: Double,
    val scaleY: Double,
    val box: CBox? = null,
    val lines: Int,
    val fontFamily: String? = null,
    val fontWeight: Int? = null,
    val italic: Boolean? = null,
    val casing: String? = null,
    val letterSpacingPx: Double? = null,
    val wordIn: String? = null,
    val captionIn: String? = null,
    val captionOut: String? = null,
    val speed: Double,
    val blur: Double,
    val spoken: String? = null,
    val spokenColor: String? = null,
    val spokenGrow: Double,
    val upcoming: String,
    val upcomingDim: Double,
    val glow: KnobGlow? = null,
    val titleBox: CBox? = null,
    val titleSize: Double,
    val layoutMode: String? = null,
    val colorSlots: Map<String, String>,
)
