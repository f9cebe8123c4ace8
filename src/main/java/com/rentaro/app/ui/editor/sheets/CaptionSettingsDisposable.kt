/*
 * Compose effect result whose disposal logs that the caption settings have left the screen.
 */
package com.rentaro.app.ui.editor.sheets

import android.util.Log

import androidx.compose.runtime.DisposableEffectResult

class CaptionSettingsDisposable : DisposableEffectResult {
    override fun dispose() {
        Log.i("RentaroTouch", "caption settings off screen")
    }
}
