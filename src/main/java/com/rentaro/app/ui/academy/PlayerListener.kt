package com.rentaro.app.ui.academy

import androidx.compose.runtime.MutableState
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player

/**
 * Player events for one lesson: record why playback failed, mark it as
 * playing once it starts, and on its end report it and log what comes next.
 */
internal class PlayerListener(
    private val lesson: Academy.Lesson,
    private val failed: MutableState<String>,
    private val onStarted: () -> Unit,
    private val playing: MutableState<Boolean>,
    private val ended: MutableState<Boolean>,
    private val onEnded: () -> Unit,
    private val next: Pair<String, () -> Unit>?,
) : Player.Listener {
    override fun onPlayerError(error: PlaybackException) {
        // Any error that networkFailure does not accept is reported as "missing".
        failed.value = if (networkFailure(error)) "network" else "missing"
        AcademyDemo.log("lesson ${lesson.id} could not play (${error.errorCodeName}): ${failed.value}")
    }

    override fun onIsPlayingChanged(isPlaying: Boolean) {
        // Only a start is handled, so pausing or stopping never sets playing back to false here.
        if (isPlaying) {
            playing.value = true
            // A replay after the end clears the ended flag.
            ended.value = false
            onStarted()
        }
    }

    override fun onPlaybackStateChanged(state: Int) {
        if (state == Player.STATE_ENDED) {
            // onEnded runs before ended becomes true, so it still reads the earlier value.
            onEnded()
            ended.value = true
            // A null next means this was the last lesson.
            val upNext =
                if (next == null) "You watched every lesson" else "Up next · ${next.first}"
            AcademyDemo.log("lesson ${lesson.id} ended: $upNext")
        }
    }
}

/** True when [error] comes from the network (no connection, timeout, bad HTTP status). */
internal fun networkFailure(error: PlaybackException): Boolean =
    error.errorCode == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED ||
        error.errorCode == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT ||
        error.errorCode == PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS
