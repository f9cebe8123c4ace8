/*
 * Detaches the size listener and then releases the player when the Compose effect using them
 * leaves composition.
 */
package com.rentaro.app.ui.clips

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

class PlayerDisposable(
  private val player: ExoPlayer,
  private val listener: VideoSizeListener,
) : DisposableEffectResult {
  override fun dispose() {
    player.removeListener(listener)
    player.release()
  }
}
