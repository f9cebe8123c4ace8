/*
 * Compose motion helpers for entrance animations and modal hosts. The two modifiers drive a
 * remembered Animatable from 0 to 1 inside a LaunchedEffect and map that progress to alpha, offset
 * and scale in graphicsLayer, so only drawing changes and layout does not. CenterModal and
 * BottomSheetHost each layer a tap-catching scrim under content that AnimatedVisibility shows and
 * hides. The small modifiers at the end catch taps with no ripple.
 */
package com.rentaro.app.ui.common

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FiniteAnimationSpec
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.zIndex
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import com.rentaro.app.ui.design.Ease
import kotlinx.coroutines.delay
import kotlin.math.sqrt

/** Staggered reveal: y 10 → 0, opacity 0 → 1, 550ms ease-out, index*60ms delay. */
fun Modifier.appIn(index: Int = 0, key: Any = Unit): Modifier = composed {
    // Keying remember and LaunchedEffect on key means a new key resets progress to 0 and replays
    // the reveal.
    val progress = remember(key) { Animatable(0f) }
    LaunchedEffect(key) {
        // The delay grows with index, so index 3 starts after 180ms and items in a list appear one
        // after another.
        delay(index * 60L)
        progress.animateTo(1f, tween(550, easing = Ease.out))
    }
    val density = LocalDensity.current
    graphicsLayer {
        alpha = progress.value
        // Offset shrinks linearly with progress: at 0.5 the element sits 5dp below its place.
        translationY = with(density) { (10.dp * (1f - progress.value)).toPx() }
    }
}

/** Scale .6 → 1.12 (60%) → 1, opacity 0 → 1, 350ms ease-out. */
fun Modifier.popIn(key: Any = Unit): Modifier = composed {
    val progress = remember(key) { Animatable(0f) }
    LaunchedEffect(key) {
        progress.animateTo(1f, tween(350, easing = Ease.out))
    }
    graphicsLayer {
        val p = progress.value
        // Piecewise scale over one eased progress: at p=0.3 it is 0.6+0.5×0.52=0.86, it peaks at
        // 1.12 when p=0.6, then falls back to 1 at p=1.
        val scale = if (p < 0.6f) 0.6f + (p / 0.6f) * (1.12f - 0.6f)
        else 1.12f - ((p - 0.6f) / 0.4f) * (1.12f - 1f)
        // Opacity is full from p=0.6 on, so the overshoot is fully visible.
        alpha = (p / 0.6f).coerceAtMost(1f)
        scaleX = scale
        scaleY = scale
    }
}

@Composable
fun CenterModal(
    visible: Boolean,
    scrim: Color,
    onScrim: () -> Unit,
    z: Float = 10f,
    fromScale: Float = 0.96f,
    fromY: Int = 10,
    springy: Boolean = false,
    content: @Composable BoxScope.() -> Unit,
) {
    // The outer fade covers both scrim and panel, and the panel adds its own scale and offset on
    // top of it.
    AnimatedVisibility(
        visible = visible,
        enter = fadeIn(tween(200)),
        exit = fadeOut(tween(160)),
        modifier = Modifier.zIndex(z),
    ) {
        Box(
            Modifier
                .fillMaxSize()
                .background(scrim)
                .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null, onClick = onScrim),
            contentAlignment = Alignment.Center,
        ) {
            val animSpec: FiniteAnimationSpec<Float> = if (springy)
                // Turns a damping coefficient into a ratio: 30/(2×√380) ≈ 0.77, which is under 1,
                // so the panel overshoots slightly.
                spring(dampingRatio = 30f / (2f * sqrt(380f)), stiffness = 380f)
            else tween(180, easing = Ease.out)
            // AnimatedVisibility drops this content once it is hidden, so each time it is shown
            // again, progress starts fresh from 0.
            val progress = remember { Animatable(0f) }
            LaunchedEffect(Unit) { progress.animateTo(1f, animSpec) }
            val density = LocalDensity.current
            Box(Modifier.graphicsLayer {
                val p = progress.value
                // A spring can carry p past 1, and the clamp keeps alpha in range.
                alpha = p.coerceIn(0f, 1f)
                val s = fromScale + (1f - fromScale) * p
                scaleX = s
                scaleY = s
                translationY = with(density) { (fromY.dp * (1f - p)).toPx() }
            }, contentAlignment = Alignment.TopStart) { content() }
        }
    }
}

@Composable
fun BottomSheetHost(
    visible: Boolean,
    scrim: Color,
    onScrim: () -> Unit,
    stiffness: Float = 340f,
    damping: Float = 36f,
    z: Float = 10f,
    alignBottom: Boolean = true,
    content: @Composable BoxScope.() -> Unit,
) {
    // Same conversion as in CenterModal: the defaults give 36/(2×√340) ≈ 0.98, close to critical
    // damping.
    val dampingRatio = damping / (2f * sqrt(stiffness))
    Box(Modifier.fillMaxSize().zIndex(z)) {
        AnimatedVisibility(
            visible = visible,
            enter = fadeIn(tween(250)),
            exit = fadeOut(tween(200)),
        ) {
            Box(
                Modifier
                    .fillMaxSize()
                    .background(scrim)
                    .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null, onClick = onScrim)
            )
        }
        AnimatedVisibility(
            visible = visible,
            enter = slideInVertically(spring(dampingRatio = dampingRatio, stiffness = stiffness)) { it },
            exit = slideOutVertically(spring(dampingRatio = 1f, stiffness = stiffness)) { it },
            modifier = Modifier.align(if (alignBottom) Alignment.BottomCenter else Alignment.TopCenter),
        ) {
            Box(
                Modifier.clickable(interactionSource = remember { MutableInteractionSource() }, indication = null, onClick = {}),
                contentAlignment = Alignment.TopStart,
            ) { content() }
        }
    }
}

/** Adds a click that consumes taps without doing anything. */
fun Modifier.swallowClicks(): Modifier = composed {
    clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) {}
}

/** Catches taps anywhere on the element, without an indication. */
fun Modifier.tapAnywhere(onTap: () -> Unit): Modifier = composed {
    clickable(interactionSource = remember { MutableInteractionSource() }, indication = null, onClick = onTap)
}
