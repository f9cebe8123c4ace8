package com.rentaro.app.ui.editorscreens

import android.view.View
import androidx.compose.runtime.DisposableEffectResult

/** Releases the keep-screen-on flag when the overlay leaves composition. */
private class KeepScreenOnDisposable(
    private val view: View
) : DisposableEffectResult {
    /**
     * Clears the flag unconditionally, even if something else also set it on this view.
     */
    override fun dispose() { view.keepScreenOn = false }
}
