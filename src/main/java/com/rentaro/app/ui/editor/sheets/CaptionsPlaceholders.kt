package com.rentaro.app.ui.editor.sheets

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.rentaro.app.ui.design.T
import com.rentaro.app.ui.design.W

/** The captions list when the project has no captions. */
@Composable
internal fun EmptyCaptions() {
    T("No captions yet. Add one below, or transcribe the video.", 12f, W.zinc500,
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 20.dp))
}

/** The captions list when the captions hold no words to show. */
@Composable
internal fun NoLines() {
    T("These captions have no words yet.", 12f, W.zinc500,
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 20.dp))
}
