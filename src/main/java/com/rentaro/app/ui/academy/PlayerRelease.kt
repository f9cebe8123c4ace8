/*
 * Disposable effect result that releases the ExoPlayer on dispose, after which the player cannot
 * be used.
 */
package com.rentaro.app.ui.academy

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

internal class PlayerRelease(private val player: ExoPlayer) : DisposableEffectResult {
    override fun dispose() = player.release()
}
