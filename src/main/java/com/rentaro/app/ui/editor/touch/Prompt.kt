package com.rentaro.app.ui.editor.touch

import androidx.compose.ui.geometry.Rect

/**
 * Prompt shown for a box gesture: whether it resizes, the box in view
 * coordinates and whether the prompt sits above it.
 */
internal class Prompt(
    val g: CaptionTouch.BoxGesture,
    val resize: Boolean,
    val boxView: Rect,
    val above: Boolean,
)
