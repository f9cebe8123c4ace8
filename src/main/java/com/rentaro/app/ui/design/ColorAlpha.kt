package com.rentaro.app.ui.design

import androidx.compose.ui.graphics.Color

/**
 * Replaces only alpha; Color.Black.a(0.5f) gives half-transparent black.
 */
fun Color.a(alpha: Float): Color = copy(alpha = alpha)

/** Same as [a]: [color] with its alpha replaced. */
fun withAlpha(color: Color, alpha: Float): Color = color.a(alpha)

/** [a] in call form: a(color, alpha). */
@JvmName("aOf")
fun a(color: Color, alpha: Float): Color = color.a(alpha)
