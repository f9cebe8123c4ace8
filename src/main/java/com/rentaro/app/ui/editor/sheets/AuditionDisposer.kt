/*
 * Calls Audition.stop() when the enclosing DisposableEffect is disposed.
 */
package com.rentaro.app.ui.editor.sheets

import androidx.compose.runtime.DisposableEffectResult

private class AuditionDisposer : DisposableEffectResult {
    override fun dispose() { Audition.stop() }
}
