/*
 * Mirrors playback state into the controller and, when perf is set, logs frame latency: the first
 * frame against openedAt and process start, later ones against seekAt.
 */
package com.rentaro.app.ui.editor

import androidx.media3.common.Player

import com.rentaro.app.ui.editor.preview.EditPlayer

import kotlin.jvm.internal.Ref

private class EditorPlaybackListener(
    val ctl: EditorController,
    val perf: Boolean,
    val firstFrame: Ref.BooleanRef,
    val openedAt: Long,
    val seekAt: Ref.LongRef,
    val edit: EditPlayer,
) : Player.Listener {
    override fun onIsPlayingChanged(p: Boolean) {
        ctl.playing = p
    }

    override fun onRenderedFirstFrame() {
        if (perf) {
            val now = android.os.SystemClock.elapsedRealtime()
            // Clearing the flag logs open latency once and routes later frames to the seek branch.
            if (firstFrame.element) {
                firstFrame.element = false
                val sinceStart = now - android.os.Process.getStartElapsedRealtime()
                android.util.Log.d(
                    "RentaroPerf",
                    "editor_first_frame ms=${now - openedAt} since_process_start=$sinceStart",
                )
                // With the RentaroRecoverTest tag loggable at DEBUG, recovery runs on the main
                // looper after 5000 ms.
                if (android.util.Log.isLoggable("RentaroRecoverTest", android.util.Log.DEBUG)) {
                    android.os.Handler(android.os.Looper.getMainLooper())
                        .postDelayed({ edit.recoverNowForTest() }, 5000L)
                }
            } else if (seekAt.element > 0L) {
                android.util.Log.d("RentaroPerf", "seek_to_frame ms=${now - seekAt.element}")
                // Zeroing seekAt logs each seek once; zero or negative means none pending.
                seekAt.element = 0L
            }
        }
    }
}
