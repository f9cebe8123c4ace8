/*
 * Runs NimbuDemo only when the context is an Activity; otherwise nothing happens and nothing is
 * reported.
 */
package com.rentaro.app.ui.editor

import android.app.Activity
import android.content.Context

suspend fun runNimbuDemo(context: Context, controller: EditorController) {
    (context as? Activity)?.let { NimbuDemo.run(it, controller) }
}
