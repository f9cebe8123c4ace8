package com.rentaro.app.ui.editor.graphics

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableState

import com.rentaro.app.ui.editor.EditorWalkCheck

/** Scroll the editor so the Arrange anchor sits at [EditorWalkCheck.arrangeAt] of the root height, then clear showArrange. */
internal suspend fun arrangeScroll(sc: ScrollState?, rootH: Int, anchorY: MutableState<Float>) {
    if (anchorY.value >= 0f && sc != null) {
        val d = anchorY.value - rootH * EditorWalkCheck.arrangeAt
        // Only scrolls forward; an anchor already above the target line leaves the scroll position
        // unchanged.
        if (d > 0f) sc.scrollTo(sc.value + d.toInt())
        EditorWalkCheck.showArrange = false
    }
}
