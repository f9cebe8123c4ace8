/*
 * Two composable lambdas with a LazyItemScope receiver, so they run only inside a lazy list item.
 * Both pass their text, 12.0f and W.zinc500 to T with 16.dp padding. The building hint also drives
 * its layer alpha from an infinite transition.
 */
package com.rentaro.app.ui.editor.sheets

import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp
import com.rentaro.app.ui.design.T
import com.rentaro.app.ui.design.W

internal val noVideoCaptionsHint: @Composable LazyItemScope.() -> Unit = {
    T(
        "Upload a video to see captions.",
        12.0f,
        W.zinc500,
        modifier = Modifier.padding(16.dp)
    )
}
/**
 * The easing is rebuilt on each recomposition, but rememberInfiniteTransition keeps the running
 * animation while the item stays composed.
 */
internal val buildingCaptionsHint: @Composable LazyItemScope.() -> Unit = {
    val builtInEasing = CubicBezierEasing(0.4f, 0.0f, 0.6f, 1.0f)
    val infiniteTransition = rememberInfiniteTransition(label = "building")
    // Pulses the hint's alpha between 1 and 0.5 while captions are being built
    val a by infiniteTransition.animateFloat(
        initialValue = 1.0f,
        targetValue = 0.5f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 1000, easing = builtInEasing),
            repeatMode = RepeatMode.Reverse
        ),
        label = "a"
    )
    T(
        "Building captions…",
        12.0f,
        W.zinc500,
        modifier = Modifier
            .padding(16.dp)
            .graphicsLayer {
                // Reading a inside the graphicsLayer block applies each new alpha in the layer, so
                // the pulse does not recompose the text.
                alpha = a
            })
}
