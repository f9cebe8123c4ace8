package com.rentaro.app.ui.academy

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.common.Player

// DisposableEffect token that removes the listener when the composable leaves.
private class ListenerDisposer(
    private val player: Player,
    private val listener: PlayingListener,
) : DisposableEffectResult {
    /**
     * Without removal the player keeps calling this listener and writing state into a LessonCtl
     * that has left composition.
     */
    override fun dispose() = player.removeListener(listener)
}
