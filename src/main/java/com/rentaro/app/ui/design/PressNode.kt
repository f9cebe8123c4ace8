package com.rentaro.app.ui.design

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.foundation.interaction.InteractionSource
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.drawOutline
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.node.CompositionLocalConsumerModifierNode
import androidx.compose.ui.node.DrawModifierNode
import androidx.compose.ui.node.currentValueOf
import androidx.compose.ui.node.invalidateDraw
import androidx.compose.ui.platform.LocalView
import kotlinx.coroutines.launch

// Press feedback node: scales the content towards [target] while pressed and
// draws a [tint] outline in [shape] under the content.
internal class PressNode(
    private val source: InteractionSource,
    private val target: Float,
    private val tint: Color,
    private val shape: Shape,
    /** Plays a haptic when the press is released. */
    internal val tick: Boolean,
) : Modifier.Node(), DrawModifierNode, CompositionLocalConsumerModifierNode {
    private var pressed = false
    private val anim = Animatable(1f)

    override fun onAttach() {
        // Follows press, release and cancel from the shared interaction stream.
        coroutineScope.launch {
            // Collection runs until the node detaches, when its coroutineScope is cancelled.
            source.interactions.collect { interaction ->
                when (interaction) {
                    is PressInteraction.Press -> set(true)
                    is PressInteraction.Release -> {
                        set(false)
                        // Only a release ticks; a cancelled press resets without haptic feedback.
                        if (tick) haptic(currentValueOf(LocalView))
                    }
                    is PressInteraction.Cancel -> set(false)
                }
            }
        }
    }

    private fun set(on: Boolean) {
        pressed = on
        // Redraws before the early return so the tint still toggles when the scale stays at 1.
        invalidateDraw()
        // Nothing to animate when the target scale is 1.
        if (target == 1f) return
        // A new animateTo cancels the running one, so a quick release reverses from the current
        // scale.
        coroutineScope.launch {
            // With a target of 0.95, the scale moves between 1 and 0.95 over 150 ms.
            anim.animateTo(if (on) target else 1f, tween(150, easing = Ease.out)) {
                invalidateDraw()
            }
        }
    }

    override fun ContentDrawScope.draw() {
        val s = anim.value
        // The resting frame draws only the content.
        if (s == 1f && (!pressed || tint.alpha <= 0f)) {
            drawContent()
            return
        }
        // Scales around the centre, with the tint outline under the content.
        scale(s, s) {
            // After release the outline goes at once while the scale is still returning to 1.
            if (pressed && tint.alpha > 0f) {
                drawOutline(shape.createOutline(size, layoutDirection, this), tint)
            }
            this@draw.drawContent()
        }
    }
}
