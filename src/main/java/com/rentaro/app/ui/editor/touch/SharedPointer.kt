package com.rentaro.app.ui.editor.touch

import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerInputEventHandler

/**
 * `pointerInput` that shares pointer events with sibling nodes — see
 * [SharedPointerNode].
 */
fun Modifier.sharedPointerInput(
    handler: PointerInputEventHandler,
): Modifier = this then SharedPointerElement(handler)
