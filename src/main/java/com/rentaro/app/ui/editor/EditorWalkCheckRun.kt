package com.rentaro.app.ui.editor

import android.app.Activity
import android.content.Context

/**
 * A non-Activity context becomes null, and EditorWalkCheck.run is still called.
 */
suspend fun runEditorWalkCheck(context: Context, controller: EditorController) =
    EditorWalkCheck.run(controller, context as? Activity)
