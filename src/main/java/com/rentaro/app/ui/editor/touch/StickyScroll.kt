package com.rentaro.app.ui.editor.touch

import androidx.compose.foundation.ScrollState
import androidx.compose.ui.layout.LayoutCoordinates

/**
 * A [ScrollState] paired with the layout coordinates of the scrolled content,
 * which stay null until set.
 */
class StickyScroll(val scroll: ScrollState) {
    /**
     * Stays null until a caller stores the coordinates; readers must handle null.
     */
    var content: LayoutCoordinates? = null

}
