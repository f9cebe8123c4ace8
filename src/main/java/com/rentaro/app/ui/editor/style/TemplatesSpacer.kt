/*
 * Supplies a blank box 12 dp tall as a lazy list item, giving a fixed vertical gap between the
 * items around it.
 */
package com.rentaro.app.ui.editor.style

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal val templatesSpacer: @Composable LazyItemScope.() -> Unit = {
    Box(Modifier.height(12.dp))
}
