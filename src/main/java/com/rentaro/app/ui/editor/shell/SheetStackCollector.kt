package com.rentaro.app.ui.editor.shell

import android.os.SystemClock
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.State
import com.rentaro.app.ui.editor.Tool
import com.rentaro.core.model.Project
import kotlinx.coroutines.flow.FlowCollector

/** Keeps the built sheet set small during bursts of project edits: once four
 *  or more emissions land within 600 ms, every built tool except the live one
 *  (when the sheet is visible) and captions is dropped. */
internal class SheetStackCollector(
    private val times: ArrayDeque<Long>,
    private val lastRef: Array<Tool?>,
    private val built: LinkedHashSet<Tool>,
    private val visibleState: State<Boolean>,
    private val builtTickDelegate: MutableIntState,
) : FlowCollector<Project> {
    /**
     * The deque persists across emissions, so bursts are measured over consecutive calls.
     */
    override suspend fun emit(value: Project) {
        val now = SystemClock.uptimeMillis()
        times.addLast(now)
        // Drops timestamps more than 600 ms older than this emission.
        while (times.isNotEmpty() && now - times.first() > 600L) times.removeFirst()
        // Fewer than four emissions inside the window leave the built set untouched.
        if (times.size < 4) return
        // While the sheet is hidden the live tool is not spared, so only captions survive.
        val keep = if (visibleState.value) lastRef[0] else null
        // Only bump the tick when something was actually removed.
        if (built.removeAll { it != keep && it != Tool.CAPTIONS }) builtTickDelegate.intValue++
    }
}
