package com.rentaro.app.ui.editor

import android.app.Activity
import android.content.Context

/**
 * A non-Activity context becomes null, and A2Check.run is still called.
 */
suspend fun runA2Check(context: Context, controller: EditorController) =
    A2Check.run(controller, context as? Activity)
