package com.rentaro.app.ui.editor.touch

import kotlinx.coroutines.delay

/** Debounced hit-map rebuild feeding the touch overlay (hits + active line); skipped while a drag is in progress. */
internal class HitUpdater(private val ui: TouchUi, private val touch: CaptionTouch) {
    suspend operator fun invoke(inputs: List<Any>?) {
        // Null input clears the overlay at once, without the debounce delay.
        if (inputs == null) { ui.hits = emptyList(); ui.active = -1; ui.live = null; return }
        delay(40)
        if (ui.dragging) return
        // Element 1 must be a Long time; any other type throws ClassCastException.
        val t = inputs[1] as Long
        val hits = touch.hits(t)
        ui.hits = hits
        ui.active = touch.activeLine(hits)
        ui.live = null
    }
}
