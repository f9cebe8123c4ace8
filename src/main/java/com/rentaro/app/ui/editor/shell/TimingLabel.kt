package com.rentaro.app.ui.editor.shell

import androidx.compose.runtime.Composable
import com.rentaro.app.ui.design.T
import com.rentaro.app.ui.design.W
import com.rentaro.app.ui.design.Wt

// Bold white "Timing" label.
internal val timingLabel: @Composable () -> Unit = {
    T(
        "Timing",
        14f,
        W.white,
        Wt.bold,
    )
}
