/*
 * Connects an editor controller to a media player and returns a disposable result that tears the
 * connection down. A Player.Listener copies the player's playing state into the controller. The
 * controller gets lambdas for seeking, scrub mode, play/pause and querying playback, and each one
 * drives the player. When the RentaroPerf debug tag is loggable, these paths also log timings for
 * first readiness, seeks and scrub frame rate. startExport starts an export whose gate returns
 * false while a cutout is pending.
 */
package com.rentaro.app.ui.editor

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.media3.common.Player
import com.rentaro.app.ui.editor.preview.EditPlayer
import com.rentaro.app.ui.editor.shell.ExportOptions
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun exportOptionsOf(state: MutableState<ExportOptions>): ExportOptions = state.value

private fun intStateValue(state: MutableState<Int?>): Int? = state.value

private fun otherIntStateValue(state: MutableState<Int?>): Int? = state.value

internal fun DisposableEffectScope.createPlayerEffect(
  player: EditPlayer,
  controller: EditorController,
  scope: CoroutineScope,
): DisposableEffectResult {
  // Bridge the controller to the media engine.
  val perf = android.util.Log.isLoggable("RentaroPerf", android.util.Log.DEBUG)
  val perfT0 = android.os.SystemClock.elapsedRealtime()
  // Makes the first_ready timing log only once for the life of this effect.
  var firstReady = true
  // Start time of the current seek for perf logging; -1 while a scrub is active.
  var perfT0Seek = 0L
  val listener = object : Player.Listener {
    override fun onPlaybackStateChanged(state: Int) {
      if (perf) android.util.Log.d("RentaroPerf", "state=$state +${android.os.SystemClock.elapsedRealtime() - perfT0}ms")
      if (perf && state == Player.STATE_READY) {
        if (firstReady) {
          firstReady = false
          android.util.Log.d("RentaroPerf", "first_ready +${android.os.SystemClock.elapsedRealtime() - perfT0}ms")
        }
        // A positive perfT0Seek means a timed seek is waiting for READY. The value 0 means no seek
        // is being timed, and -1 (scrubbing) fails this check.
        if (perfT0Seek > 0L) { android.util.Log.d("RentaroPerf", "seek_ready +${android.os.SystemClock.elapsedRealtime() - perfT0Seek}ms"); perfT0Seek = 0L }
      }
      // Only ever sets playing to true, for the case where the player is already playing when
      // READY arrives. Setting it back to false is left to onIsPlayingChanged.
      if (player.isPlaying && !controller.playing) controller.playing = true
    }
    override fun onIsPlayingChanged(isPlaying: Boolean) {
      if (perf) android.util.Log.d("RentaroPerf", "isPlaying=$isPlaying state=${player.player?.playbackState} +${android.os.SystemClock.elapsedRealtime() - perfT0}ms")
      controller.playing = isPlaying
    }
    override fun onPlayerError(error: androidx.media3.common.PlaybackException) {
      if (perf) android.util.Log.d("RentaroPerf", "error code=${error.errorCode} ${error.message} +${android.os.SystemClock.elapsedRealtime() - perfT0}ms")
    }
  }
  player.addListener(listener)
  // Timing starts only when perfT0Seek is 0, so it skips a seek already in flight and any seek
  // during a scrub (-1). Routing depends on isScrubbing, not on the timing state.
  controller.seekRequest = { timeMs: Long ->
    if (perf && perfT0Seek == 0L) { perfT0Seek = android.os.SystemClock.elapsedRealtime() } ; if (!player.isScrubbing) player.seek(timeMs) else player.scrubSeek(timeMs)
  }
  // Scrub frame accounting (RentaroPerf): onFrameShown counts the frames actually shown.
  val scrubFrames = java.util.concurrent.atomic.AtomicInteger(0)
  // Frame counting and the event logger are attached only when RentaroPerf debug logging is on.
  if (perf) {
    player.onFrameShown = { scrubFrames.incrementAndGet() }
    player.addAnalyticsListener(androidx.media3.exoplayer.util.EventLogger("RentaroExo"))
  }
  var perfT0Scrub = 0L
  controller.scrubModeRequest = {
    player.scrubbingMode(it)
    if (perf) {
      if (it) {
        scrubFrames.set(0)
        perfT0Scrub = android.os.SystemClock.elapsedRealtime()
        perfT0Seek = -1L // seeks dispatched during a scrub are not timed
      } else {
        val ms = android.os.SystemClock.elapsedRealtime() - perfT0Scrub
        val n = scrubFrames.get()
        // For example, 30 frames over 1500 ms gives 20.0 fps. coerceAtLeast(1) avoids dividing by
        // zero when the scrub lasted under a millisecond.
        val fps = (n * 1000f / ms.coerceAtLeast(1L))
        android.util.Log.d("RentaroPerf", "scrub_frames n=$n ms=$ms fps=${"%.1f".format(fps)}")
        // Resetting from -1 to 0 lets the next ordinary seek be timed again.
        perfT0Seek = 0L
      }
    }
  }
  controller.playingNow = { player.isPlaying }
  controller.playPauseRequest = {
    if (perf) android.util.Log.d("RentaroPerf", "play_request playing=${player.isPlaying} composed=${player.composed} state=${player.player?.playbackState} pos=${player.currentPosition} err=${player.player?.playerError?.message}")
    when {
      player.isPlaying -> player.pause()
      player.resting -> player.wake(true) // rest → play
      player.composed -> {
        // Restarts from the beginning when within 50 ms of the end. With outDurationMs 10000, a
        // position of 9960 is at least 9950, so it seeks to 0 first.
        if (player.currentPosition >= controller.outDurationMs - 50L) player.seek(0L)
        player.play()
      }
    }
  }
  // The listener is removed before release so the controller gets no further callbacks.
  return PlayerDisposeResult(player, listener, controller, scope)
}

private fun floatsOf(state: MutableState<FloatArray>): FloatArray = state.value

private fun cutoutKindOf(state: MutableState<CutoutWait.Kind>): CutoutWait.Kind = state.value

internal fun startExport(
  controller: EditorController,
  export: (() -> Boolean) -> Unit,
  state: MutableState<CutoutWait.Kind?>,
) {
  // Runs before the gate lambda is handed to export, so it happens whether or not the gate later
  // blocks.
  controller.graphics.taste.exported(controller.project.graphics)
  export {
    // A pending cutout blocks the export and is shown to the user instead.
    val kind = CutoutWait.gate(controller)
    if (kind != null) {
      state.value = kind
      false
    } else {
      // A null result from the gate means nothing is pending, so the export may proceed.
      true
    }
  }
}
