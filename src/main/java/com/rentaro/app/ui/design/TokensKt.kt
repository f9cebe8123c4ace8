package com.rentaro.app.ui.design

import androidx.compose.ui.graphics.Color

/**
 * Replaces only alpha; Color.Black.a(0.5f) gives half-transparent black.
 */
fun Color.a(alpha: Float): Color = copy(alpha = alpha)
