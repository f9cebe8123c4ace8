package com.rentaro.app.ui

import androidx.compose.ui.graphics.Color

// Global palette. Fixed dark palette with one accent.
object C {
    /**
     * Values are 0xAARRGGBB with alpha FF, so every color is opaque; OnAccent must stay readable
     * on top of Accent.
     */
    val Bg       = Color(0xFF0B0B0D)  // screen background
    val Panel    = Color(0xFF16161A)  // surfaces
    val Raised   = Color(0xFF1F1F25)  // raised surfaces & unselected chips
    val Line     = Color(0xFF2B2B33)  // outlines
    val Text     = Color(0xFFF4F4F6)  // primary text
    val Muted    = Color(0xFF9A9AA4)  // secondary text
    val Accent   = Color(0xFFF7B32B)  // primary color & selection
    val OnAccent = Color(0xFF111111)  // text sitting on the accent
    val Danger   = Color(0xFFFF6B6B)  // errors

    // lower-case names some panels read
    @get:JvmName("bgLower") val bg get() = Bg
    @get:JvmName("raisedLower") val raised get() = Raised
    @get:JvmName("lineLower") val line get() = Line
    @get:JvmName("textLower") val text get() = Text
    @get:JvmName("mutedLower") val muted get() = Muted
    @get:JvmName("accentLower") val accent get() = Accent
}
