/*
 * Lifecycle pause-or-dispose result that keeps the resume/pause effect scope, which the callback
 * views as its LifecycleOwner.
 */
package com.rentaro.app.ui.editorscreens

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.LifecyclePauseOrDisposeEffectResult
import androidx.lifecycle.compose.LifecycleResumePauseEffectScope

private class OnPauseOrDisposeEffect(
    private val scope: LifecycleResumePauseEffectScope
) : LifecyclePauseOrDisposeEffectResult {
    override fun runPauseOrOnDisposeEffect() {
        (scope as LifecycleOwner)
    }
}
