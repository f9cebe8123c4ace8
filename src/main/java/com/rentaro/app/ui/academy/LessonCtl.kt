/*
 * Holds Compose state for a lesson's player controls and forwards each control action to the
 * Media3 player, mirroring the result in observable fields. Mute, volume and speed changes go to
 * both the player and LessonPrefs, and applyPrefs copies the saved values back. poke starts a 2600
 * ms job on the given scope that hides the controls if playing; rest and hideNow cancel it.
 */
package com.rentaro.app.ui.academy

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.media3.common.Player
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// Player controller state for a lesson.
class LessonCtl(val player: Player, private val scope: CoroutineScope) {
    /**
     * Read from the player only here; PlayingListener writes later changes.
     */
    var playing by mutableStateOf(player.isPlaying)
    var time by mutableLongStateOf(0L)
    var dur by mutableLongStateOf(0L)
    var buffered by mutableLongStateOf(0L)
    var active by mutableStateOf(true)
    var speedOpen by mutableStateOf(false)
    var rate by mutableFloatStateOf(LessonPrefs.rate)
    var muted by mutableStateOf(LessonPrefs.muted)
    var volume by mutableFloatStateOf(LessonPrefs.volume)
    /**
     * Pending auto-hide job; poke, rest and hideNow cancel it first, so at most one runs.
     */
    private var hide: Job? = null

    fun poke() {
        active = true
        hide?.cancel()
        // No timer while paused, so paused controls stay shown.
        if (player.isPlaying) hide = scope.launch {
            delay(2600)
            active = false
        }
    }
    fun rest() { hide?.cancel(); active = true }
    fun hideNow() { hide?.cancel(); active = false; speedOpen = false }

    fun togglePlay() {
        if (player.isPlaying) {
            player.pause()
        } else {
            // Replaying from the end restarts from 0.
            if (player.playbackState == Player.STATE_ENDED) {
                player.seekTo(0)
            }
            player.play()
        }
        AcademyDemo.log("controls: ${if (player.playWhenReady) "play" else "pause"}")
    }

    fun seekTo(ms: Long) {
        // Ignored until the duration is positive; with dur 60000, seekTo(75000) seeks to 60000.
        if (dur <= 0) return
        val target = ms.coerceIn(0, dur)
        player.seekTo(target)
        time = target
    }

    fun toggleMute() {
        muted = !muted
        // Unmuting always takes the volume back audible; never leave it at 0.
        if (!muted && volume == 0f) volume = 0.6f
        // Muting zeroes only the player; the stored volume is kept for unmuting.
        player.volume = if (muted) 0f else volume
        LessonPrefs.muted = muted
        LessonPrefs.volume = volume
        AcademyDemo.log("controls: ${if (muted) "muted" else "sound on"}")
    }

    fun changeRate(r: Float) {
        player.setPlaybackSpeed(r)
        rate = r
        LessonPrefs.rate = r
        // Choosing a speed also closes the speed menu.
        speedOpen = false
        AcademyDemo.log("controls: speed ${LessonPrefs.label(r)}")
    }

    // Re-apply saved volume/speed to the player and the UI state.
    fun applyPrefs() {
        player.volume = if (LessonPrefs.muted) 0f else LessonPrefs.volume
        player.setPlaybackSpeed(LessonPrefs.rate)
        rate = LessonPrefs.rate
        muted = LessonPrefs.muted
        volume = LessonPrefs.volume
    }
}
