/*
 * Two reusable composable lambdas, each passing its own audio label, 12.0f and a W shade to T.
 */
package com.rentaro.app.ui.editor.sheets

import androidx.compose.runtime.Composable
import com.rentaro.app.ui.design.T
import com.rentaro.app.ui.design.W

internal val noMusicLabel: @Composable () -> Unit = {
    T("No music", 12.0f, W.zinc200)
}
internal val pickTrackLabel: @Composable () -> Unit = {
    T("Pick a track", 12.0f, W.zinc600)
}
