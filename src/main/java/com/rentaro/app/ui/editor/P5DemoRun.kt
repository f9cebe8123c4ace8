package com.rentaro.app.ui.editor

import android.app.Activity
import android.content.Context
import com.rentaro.app.AppGraph
import com.rentaro.app.ui.editor.parity5.P5Demo

/**
 * A non-Activity context skips P5Demo entirely, and nothing is reported.
 */
suspend fun runP5Demo(context: Context, graph: AppGraph, controller: EditorController) {
    (context as? Activity)?.let { P5Demo.run(it, graph, controller) }
}
