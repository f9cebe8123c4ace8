package com.rentaro.app.ui.editor

import android.app.Activity
import android.content.Context
import com.rentaro.app.AppGraph
import com.rentaro.app.ui.editor.parity5.EditorShotsDemo

/**
 * A non-Activity context skips EditorShotsDemo entirely, and nothing is reported.
 */
suspend fun runEditorShotsDemo(context: Context, graph: AppGraph, controller: EditorController) {
    (context as? Activity)?.let { EditorShotsDemo.run(it, graph, controller) }
}
