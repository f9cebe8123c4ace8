package com.rentaro.app.ui.editor.sheets

import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

// Small modifiers of the pop-up menus.

/** A menu's drop shadow: [elev] dp deep under a [radius]-rounded shape. */
internal fun Modifier.sheetShadow(elev: Float, radius: Dp): Modifier = shadow(elev.dp, RoundedCornerShape(radius))

internal fun Modifier.clipShape(shape: Shape): Modifier = clip(shape)

/** A click with no press ripple. */
internal fun Modifier.noRippleClickable(interactionSource: MutableInteractionSource? = null, onClick: () -> Unit): Modifier =
    clickable(interactionSource = interactionSource, indication = null, onClick = onClick)

/** Reports a mouse or stylus hovering in ([onHover] true) and out, and feeds [source]'s hover state. */
internal fun Modifier.pointerHover(source: MutableInteractionSource? = null, onHover: (Boolean) -> Unit = {}): Modifier =
    (if (source != null) hoverable(source) else this).pointerInput(Unit) {
        awaitPointerEventScope {
            while (true) {
                val e = awaitPointerEvent()
                if (e.type == PointerEventType.Enter) onHover(true)
                else if (e.type == PointerEventType.Exit) onHover(false)
            }
        }
    }
