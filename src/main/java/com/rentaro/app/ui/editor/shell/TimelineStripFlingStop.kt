/*
 * Cancels any animation running on the fling Animatable, such as a scrub glide.
 */
package com.rentaro.app.ui.editor.shell

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

/** Stop whatever glide was moving. */
internal suspend fun flingStop(fling: Animatable<Float, AnimationVector1D>) {
    fling.stop()
}
