package com.rentaro.app.ui.editor.shell

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.exponentialDecay
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.unit.Density
import com.rentaro.app.ui.editor.EditorController

/**
 * Coast along the film: exponential decay carries the fling velocity to a rest,
 * seeking as it goes.
 */
internal suspend fun flingScrub(
    fling: Animatable<Float, AnimationVector1D>,
    controller: EditorController,
    v: Float,
    density: Density,
    pps: MutableFloatState,
    dur: Long,
) {
    // The animated value restarts at zero, so it acts as a millisecond offset from the start
    // position.
    fling.snapTo(0f)
    val start = controller.positionMs
    // Scrubbing ends however the glide finishes.
    try {
        // Dividing by pxPerMs turns the pixel velocity into time. The sign is flipped so time
        // moves against the fling.
        fling.animateDecay(-v / pxPerMs(density, pps), exponentialDecay(2f)) {
            // The seek target is clamped to the film. For example, start 1000 with value -1500
            // seeks to 0.
            controller.seek((start + value.toLong()).coerceIn(0, dur))
        }
    } finally {
        controller.scrubbing(false)
    }
}
