package com.rentaro.app.ui.editorscreens

import androidx.compose.runtime.DisposableEffectResult

/** Removes an anchor from [TourAnchors] when its part leaves composition. */
private class ForgetAnchorDisposable(private val key: String) : DisposableEffectResult {
    /**
     * Forgetting an unknown key changes nothing and bumps no version.
     */
    override fun dispose() { TourAnchors.forget(key) }
}
