/*
 * Gives a Compose resume-pause lifecycle effect the pause-or-dispose result it must return, with a
 * callback that runs no code.
 */
package com.rentaro.app.ui.dashboard

import androidx.lifecycle.compose.LifecyclePauseOrDisposeEffectResult
import androidx.lifecycle.compose.LifecycleResumePauseEffectScope

class PauseOrDisposeEffectResult(private val scope: LifecycleResumePauseEffectScope) :
    LifecyclePauseOrDisposeEffectResult {
    override fun runPauseOrOnDisposeEffect() {
        // Nothing to release on pause or dispose.
    }
}
