/*
 * Suspending wrapper that forwards any context and the controller to SrtDownload.share, with no
 * Activity check unlike the demo runners.
 */
package com.rentaro.app.ui.editor

import android.content.Context
import com.rentaro.app.ui.editor.parity5.SrtDownload

suspend fun shareSrt(context: Context, controller: EditorController) =
    SrtDownload.share(context, controller)
