package com.rentaro.render.captions.looks.contract

/// Optional text-style overrides; every field defaults to `null`, meaning
/// "not overridden".
data class CleanTextOverrides(
    val color: TextColorConfig? = null,
    val fontFamily: String? = null,
    val fontFace: FontFaceSel? = null,
    val casing: String? = null,
    val letterSpacing: Double? = null,
    val fontSizePx: Double? = null,
    val opacity: Double? = null,
    val rotate: Double? = null,
    val tilt: Double? = null,
    val scaleX: Double? = null,
    val scaleY: Double? = null,
    val wordAnim: String? = null,
    val captionAnim: String? = null,
    val captionOut: String? = null,
    val animSpeed: Double? = null,
    val motionBlur: Double? = null,
    val spoken: String? = null,
    val spokenHex: String? = null,
    val spokenGrow: Double? = null,
    val upcoming: String? = null,
    val upcomingDim: Double? = null,
    val glow: GlowConfig? = null,
)
