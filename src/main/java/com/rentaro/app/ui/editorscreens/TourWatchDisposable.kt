package com.rentaro.app.ui.editorscreens

import androidx.compose.runtime.DisposableEffectResult

/** Stops anchor version tracking when the tour leaves composition. */
private class TourWatchDisposable : DisposableEffectResult {
    /**
     * Afterwards placed and forget stop bumping the version, so readers stop recomposing.
     */
    override fun dispose() { TourAnchors.watching = false }
}
