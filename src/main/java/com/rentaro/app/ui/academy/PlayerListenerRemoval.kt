/*
 * Returned from a DisposableEffect so that, on dispose, the listener is detached from the player
 * without releasing it.
 */
package com.rentaro.app.ui.academy

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

internal class PlayerListenerRemoval(
    private val player: ExoPlayer,
    private val listener: PlayerListener,
) : DisposableEffectResult {
    override fun dispose() {
        player.removeListener(listener)
    }
}
