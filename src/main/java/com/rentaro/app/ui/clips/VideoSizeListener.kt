/*
 * Publishes the player's video size into Compose state, widening it by the pixel aspect ratio.
 */
package com.rentaro.app.ui.clips

import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.IntSize
import androidx.media3.common.Player
import androidx.media3.common.VideoSize

class VideoSizeListener(
  private val src: MutableState<IntSize>,
) : Player.Listener {
  override fun onVideoSizeChanged(v: VideoSize) {
    // Zero sizes are skipped so the last known size stays; 720x480 with ratio 1.185 gives 853x480.
    if (v.width > 0 && v.height > 0) {
      // pixelWidthHeightRatio 가 1 이 아닌 클립(anamorphic)은 PAR 보정한 DAR 로.
      src.value = IntSize(Math.round(v.width * v.pixelWidthHeightRatio), v.height)
    }
  }
}
