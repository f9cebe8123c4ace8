package com.rentaro.app.ui.academy

import androidx.media3.common.Player

// Keeps UI state + auto-hide timer in sync with the player.
internal class PlayingListener(private val ctl: LessonCtl) : Player.Listener {
    override fun onIsPlayingChanged(isPlaying: Boolean) {
        ctl.playing = isPlaying
        // Playing arms the hide countdown; pausing cancels it and keeps controls shown.
        if (isPlaying) ctl.poke() else ctl.rest()
    }
}
