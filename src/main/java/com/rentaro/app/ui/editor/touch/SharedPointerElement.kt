package com.rentaro.app.ui.editor.touch

import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.node.ModifierNodeElement

/**
 * Modifier element that installs a [SharedPointerNode] running [handler].
 */
internal class SharedPointerElement(
    val handler: PointerInputEventHandler,
) : ModifierNodeElement<SharedPointerNode>() {

    override fun create(): SharedPointerNode = SharedPointerNode(handler)

    override fun update(node: SharedPointerNode) {
        // all instances compare equal, so the node keeps the handler it was created with
    }

    /**
     * A constant hash and type-only equality make every instance equal, so Compose keeps the
     * existing node and its first handler.
     */
    override fun hashCode(): Int = 7

    override fun equals(other: Any?): Boolean = other is SharedPointerElement
}
