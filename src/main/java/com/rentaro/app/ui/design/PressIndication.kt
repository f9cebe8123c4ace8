package com.rentaro.app.ui.design

import androidx.compose.foundation.IndicationNodeFactory
import androidx.compose.foundation.interaction.InteractionSource
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.node.DelegatableNode

// press indication parameters; the feedback itself is drawn by PressNode,
// clipped to the given shape.
internal data class PressIndication(
    val scale: Float,
    val tint: Color,
    val shape: Shape,
    val tick: Boolean
) : IndicationNodeFactory {

    /**
     * data class equality lets unchanged parameters keep the existing node instead of creating a
     * new one.
     */
    override fun create(interactionSource: InteractionSource): DelegatableNode =
        PressNode(interactionSource, scale, tint, shape, tick)
}
