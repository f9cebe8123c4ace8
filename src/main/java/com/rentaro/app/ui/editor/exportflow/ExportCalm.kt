package com.rentaro.app.ui.editor.exportflow

import android.os.SystemClock
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.snapshots.Snapshot
import com.rentaro.app.export.ExportCenter
import kotlinx.coroutines.delay

/**
 * Display beat for the export screen. While running, it polls [ExportCenter]
 * at [FPS] and publishes the current uptime and the export percent as
 * Compose state.
 */
internal object ExportCalm {

    const val FPS = 12

    /** Whether the export UI runs in calm mode. */
    @Volatile var calmUi: Boolean = true

    /** Number of ticker beats so far. */
    @Volatile var ticks: Int = 0
        private set

    @Volatile var restPreview: Boolean = true

    /** Uptime in ms, sampled by the ticker. */
    private val nowMsState = mutableLongStateOf(0L)
    var nowMs: Long
        get() = nowMsState.longValue
        private set(value) { nowMsState.longValue = value }

    /** The running export's percent, sampled by the ticker. */
    private val percentState = mutableIntStateOf(0)
    var percent: Int
        get() = percentState.intValue
        private set(value) { percentState.intValue = value }

    @Composable
    fun Ticker(running: Boolean) {
        // A change to running cancels the loop, which restarts only when running is true.
        LaunchedEffect(running) {
            if (!running) return@LaunchedEffect
            while (true) {
                val run = ExportCenter.state.value
                ticks++
                // Publish both values in one snapshot so readers see them together.
                Snapshot.withMutableSnapshot {
                    nowMs = SystemClock.uptimeMillis()
                    // Outside Running, percent keeps its last value instead of resetting to zero.
                    if (run is ExportCenter.State.Running) percent = run.percent
                }
                // 1000 / 12 truncates to 83 ms, so beats come slightly faster than FPS.
                delay(1000L / FPS)
            }
        }
    }

    /** Rotation angle in degrees within [periodMs], derived from [nowMs]. */
    fun turn(periodMs: Int = 1000): Float {
        // periodMs must be nonzero. For example, nowMs 2500 with period 1000 gives 0.5, so 180
        // degrees.
        val p = (nowMs % periodMs).toFloat() / periodMs
        return p * 360f
    }
}
