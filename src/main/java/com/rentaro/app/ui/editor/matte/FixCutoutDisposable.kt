/*
 * Lets a DisposableEffect call fx.left() when the effect is disposed.
 */
package com.rentaro.app.ui.editor.matte

import androidx.compose.runtime.DisposableEffectResult

internal class FixCutoutDisposable(private val fx: MatteFixer) : DisposableEffectResult {
    override fun dispose() {
        fx.left()
    }
}
