package com.rentaro.app.ui.editor.shell

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.keyframes

/**
 * Pops the menu scale up to 1.12 at 210ms, then settles to 1.0 at 350ms.
 */
suspend fun animateMenuPopupScale(
    animatable: Animatable<Float, AnimationVector1D>,
) {
    // The final keyframe at 350ms equals targetValue, so the scale ends exactly at 1.0.
    animatable.animateTo(
        targetValue = 1f,
        animationSpec = keyframes {
            durationMillis = 350
            1.12f at 210
            1.0f at 350
        },
    )
}
