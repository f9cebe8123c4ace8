package com.rentaro.app.ui.editor.touch

import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/** Pointer handler that does nothing. */
internal object EmptyPointerHandler : PointerInputEventHandler { override suspend fun PointerInputScope.invoke() {} }
