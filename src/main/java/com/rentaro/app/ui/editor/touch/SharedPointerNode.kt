package com.rentaro.app.ui.editor.touch

import androidx.compose.ui.input.pointer.PointerEvent
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.SuspendingPointerInputModifierNode
import androidx.compose.ui.node.DelegatingNode
import androidx.compose.ui.node.PointerInputModifierNode
import androidx.compose.ui.unit.IntSize

/**
 * Pointer-input node that delegates event handling to a suspending pointer-input
 * node and, unlike the default, shares pointer input with its siblings.
 */
internal class SharedPointerNode(
    handler: PointerInputEventHandler,
) : DelegatingNode(), PointerInputModifierNode {

    /**
     * delegate() ties the suspending node to this node's attach and detach, so its handler
     * coroutine runs only while attached.
     */
    private val inner = delegate(SuspendingPointerInputModifierNode(handler))

    /**
     * Returning true lets sibling nodes under the same pointer receive these events too.
     */
    override fun sharePointerInputWithSiblings(): Boolean = true

    override fun onPointerEvent(pointerEvent: PointerEvent, pass: PointerEventPass, bounds: IntSize) =
        inner.onPointerEvent(pointerEvent, pass, bounds)

    /**
     * Forwarded so the delegated node also sees the cancellation and its handler can reset.
     */
    override fun onCancelPointerInput() = inner.onCancelPointerInput()
}
