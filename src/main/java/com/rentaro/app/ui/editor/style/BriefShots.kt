package com.rentaro.app.ui.editor.style

import androidx.activity.ComponentActivity
import androidx.lifecycle.lifecycleScope
import com.rentaro.app.AppGraph
import kotlinx.coroutines.launch

/** Debug autopilot for the shots a brief asks for, launched on the activity's lifecycle scope. */
object BriefShots {
    fun run(act: ComponentActivity, graph: AppGraph, spec: String, video: String, srt: String?) {
        // Runs BriefShotsRun as the coroutine block; lifecycleScope cancels it when the activity
        // is destroyed.
        act.lifecycleScope.launch(block = BriefShotsRun(act, spec, graph, video, srt))
    }
}
