/*
 * Provides a Compose modifier that paints an amber rounded rectangle behind its content, expanding
 * and fading over 600 ms after the modifier enters composition.
 */
package com.rentaro.app.ui.editor.style

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.rentaro.app.ui.design.Ease

// One-shot ring that grows outward and fades while the animation runs to 1.
@Composable
internal fun Modifier.activeRing(): Modifier {
    // remember keeps progress across recompositions so the ring does not restart.
    val ring = remember { Animatable(0f) }
    // The Unit key launches this only on first composition.
    LaunchedEffect(Unit) { ring.animateTo(1f, tween(600, easing = Ease.out)) }
    return drawBehind {
        if (ring.value < 1f) {
            // At progress 0.5 the rectangle extends 5 dp per side with alpha 0.275, and the corner
            // radius grows by the same e.
            val e = 10.dp.toPx() * ring.value
            drawRoundRect(
                Color(0xFFF59E0B).copy(alpha = (1f - ring.value) * 0.55f),
                topLeft = Offset(-e, -e),
                size = Size(size.width + 2 * e, size.height + 2 * e),
                cornerRadius = CornerRadius(12.dp.toPx() + e),
            )
        }
    }
}
