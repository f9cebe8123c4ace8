package com.rentaro.app.ui.editor

import android.app.Activity
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.delay

/**
 * DEV hook: `-e a2Check "<step>,<step>,..."` walks the editor and logs to RentaroA2. Steps:
 * `wait <ms>`, `seek <ms>`, `tool <TOOL>|none`, `arrange <0..1>` (scrolls the graphics Arrange
 * block to that share of the screen height), `state` (logs the tool, selection and graphics).
 */
object EditorWalkCheck {
    @Volatile var steps: String? = null
    /** Where the Arrange block is scrolled to, as a share of the root height. */
    @Volatile var arrangeAt = 0.25f
    /** Set to ask the graphics panel to scroll its Arrange block into view; cleared once done. */
    var showArrange by mutableStateOf(false)

    suspend fun run(ctl: EditorController, act: Activity?) {
        val script = steps ?: return
        steps = null
        delay(2500)
        for (step in script.split(',').map { it.trim() }.filter { it.isNotEmpty() }) {
            val a = step.split(' ').filter { it.isNotEmpty() }
            Log.i("RentaroA2", "step: $step")
            when (a[0]) {
                "wait" -> delay(a[1].toLong())
                "seek" -> ctl.seek(a[1].toLong())
                "tool" -> ctl.openTool = if (a[1] == "none") null else Tool.valueOf(a[1].uppercase())
                "arrange" -> { arrangeAt = a.getOrNull(1)?.toFloat() ?: arrangeAt; showArrange = true }
                "state" -> Log.i("RentaroA2", "tool ${ctl.openTool}, selection ${ctl.selection}, " +
                    "graphic ${ctl.graphics.selectedId}, ${ctl.project.graphics.size} graphics, window ${act?.window?.decorView?.height}")
                else -> Log.w("RentaroA2", "unknown step: $step")
            }
        }
        Log.i("RentaroA2", "done")
    }
}
