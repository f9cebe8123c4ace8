package com.rentaro.app.ui.editor.graphics

import androidx.compose.foundation.ScrollState

// Scrolls the chip row back by 420px, stopping at the start.
private suspend fun scrollChipsBack(scroll: ScrollState) {
    // Clamped at 0 so a nearby start is reached exactly, e.g. value 300 gives 0.
    val target = (scroll.value - 420).coerceAtLeast(0)
    scroll.animateScrollTo(target)
}
