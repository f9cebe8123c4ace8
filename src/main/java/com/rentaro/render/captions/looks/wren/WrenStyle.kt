/*
 * Holds one immutable set of caption look values with no logic of its own, so the code that builds
 * or reads it decides what each string and number means.
 */
package com.rentaro.render.captions.looks.wren

/**
 * Being a data class, it gets value equality and copy(); only the nullable fields have defaults,
 * so every other field must be given, ideally by name given the many same-typed parameters.
 */
data class WrenStyle(
    val smallTop: String, val smallBottom: String, val smallShadow: String,
    val bigTop: String, val bigBottom: String,
    val glow: String?, val glowStrength: Double,
    val allGlow: AllGlow?,
    val latinFamily: String, val latinKey: String, val indicFamily: String, val indicKey: String,
    val weight: Double, val italic: Boolean, val tracking: Double, val casing: String? = null,
    val scale: Double, val opacity: Double, val rotate: Double, val scaleX: Double, val scaleY: Double,
    val wordAnim: String? = null, val captionAnim: String? = null, val captionOut: String? = null, val speed: Double,
    val spoken: String? = null, val spokenHex: String, val spokenGrow: Double,
    val upcoming: String? = null, val upcomingDim: Double,
    val lines: Int? = null, val wordsPerCaption: Double? = null,
    val layoutMode: String? = null,
    val titleScale: Double, val blur: Double,
)
