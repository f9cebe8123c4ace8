package com.rentaro.app.ui.editor.graphics

import androidx.compose.foundation.ScrollState

// Scrolls the chip row forward by 420px, stopping at the end.
private suspend fun scrollChipsForward(scroll: ScrollState) {
    // Clamped to maxValue, e.g. value 900 with maxValue 1000 gives 1000.
    val target = (scroll.value + 420).coerceAtMost(scroll.maxValue)
    scroll.animateScrollTo(target)
}
