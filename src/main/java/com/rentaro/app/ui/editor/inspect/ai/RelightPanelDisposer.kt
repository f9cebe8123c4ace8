package com.rentaro.app.ui.editor.inspect.ai

import androidx.compose.runtime.DisposableEffectResult

import com.rentaro.app.ai.VideoAi

/** Clears the AI's relight panel reference when disposed. */
class RelightPanelDisposer(val ai: VideoAi) : DisposableEffectResult {
    /**
     * Compose calls this when the effect leaves composition or its keys change.
     */
    override fun dispose() {
        ai.relightPanel = null
    }
}
