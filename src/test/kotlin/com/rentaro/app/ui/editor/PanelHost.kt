package com.rentaro.app.ui.editor

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext

/** Mounts one of the editor's panels over a controller made as EditorScreen makes it (the app's
 *  graph, the project, the composition's scope and the application context); returns the controller. */
fun EditorRule.panel(content: @Composable (EditorController) -> Unit): EditorController {
    val p = project()
    lateinit var ctl: EditorController
    compose.setContent {
        val scope = rememberCoroutineScope()
        val context = LocalContext.current
        ctl = remember { EditorController(graph, p, scope, context.applicationContext) }
        content(ctl)
    }
    compose.waitForIdle()
    return ctl
}
